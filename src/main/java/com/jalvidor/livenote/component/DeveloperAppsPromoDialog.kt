/*
 * Shows a modal dialog with a title, a message and two right-aligned buttons, close and visit.
 * Every way of closing it ends in onClose, while the visit button has a path of its own.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.FixedDialogColors
import com.jalvidor.livenote.ui.theme.FixedPanelTheme

/**
 * Invites the user to look at the developer's other apps. Closing it, by its button, back or an
 * outside tap, calls [onClose]; the visit button calls [onVisitStore].
 */
@Composable
fun DeveloperAppsPromoDialog(
    onClose: () -> Unit,
    onVisitStore: () -> Unit,
) {
    Dialog(onDismissRequest = onClose) {
        FixedPanelTheme {
            // widthIn caps the card at 500dp and fillMaxWidth then takes all width up to that cap.
            // On a narrow screen the card spans the dialog's width; on a wide one it stops at
            // 500dp.
            Column(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(FixedDialogColors.background)
                    .padding(16.dp),
            ) {
                Text(
                    text = stringResource(R.string.settings_developer_apps),
                    color = FixedDialogColors.textPrimary,
                    fontSize = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.developer_apps_promo_message),
                    color = FixedDialogColors.textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Arrangement.End pushes both buttons to the right; visit is declared second, so
                // it sits at the far right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onClose) {
                        Text(stringResource(R.string.close), color = FixedDialogColors.textSecondary)
                    }
                    // Visit calls only onVisitStore and not onClose, so the dialog stays open
                    // unless the caller hides it.
                    TextButton(onClick = onVisitStore) {
                        Text(stringResource(R.string.developer_apps_promo_visit), color = FixedDialogColors.accent)
                    }
                }
            }
        }
    }
}
