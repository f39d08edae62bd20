/*
 * Shows a dialog for choosing a page-flip mode, listing one radio row per PageFlipMode entry in
 * declaration order, with a premium tag on modes whose requiresPremium is true. The selection is
 * hoisted: rows report taps through onModeChange, and the checked radio only moves when the caller
 * passes a new selectedMode back in. Picking a mode never closes the dialog; only the OK button or
 * a dismiss request calls onDismiss.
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalvidor.livenote.R
import com.jalvidor.livenote.data.PageFlipMode
import com.jalvidor.livenote.ui.theme.FixedDialogColors
import com.jalvidor.livenote.ui.theme.FixedPanelTheme

@Composable
fun PageFlipModeDialog(
    selectedMode: PageFlipMode,
    onModeChange: (PageFlipMode) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        FixedPanelTheme {
            // widthIn caps the width before fillMaxWidth applies, so the panel fills narrow
            // screens but stops at 500dp on wide ones. Clipping before the background keeps the
            // rounded corners, and padding comes last so the content is inset inside them.
            Column(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(FixedDialogColors.background)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.page_flip_mode_title),
                    color = FixedDialogColors.textPrimary
                )
                Spacer(Modifier.height(12.dp))
                // Adding an enum entry adds a row here with no other change to this function.
                PageFlipMode.entries.forEach { mode ->
                    FlipModeOption(
                        selected = selectedMode == mode,
                        label = pageFlipModeLabel(mode),
                        showPremiumBadge = mode.requiresPremium,
                        onClick = { onModeChange(mode) }
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weighted spacer takes all free width and pushes the OK button to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) {
                        // This label uses a hard-coded colour literal rather than a
                        // FixedDialogColors value.
                        Text(stringResource(R.string.ok), color = Color(0xFFFF6600))
                    }
                }
            }
        }
    }
}

@Composable
fun pageFlipModeLabel(mode: PageFlipMode): String = when (mode) {
    PageFlipMode.Standard -> stringResource(R.string.page_flip_mode_standard)
    PageFlipMode.FlatBrowse -> stringResource(R.string.page_flip_mode_flat_browse)
    PageFlipMode.Gorgeous3D -> stringResource(R.string.page_flip_mode_gorgeous_3d)
    PageFlipMode.GorgeousBrowse -> stringResource(R.string.page_flip_mode_gorgeous_browse)
}

@Composable
private fun FlipModeOption(
    selected: Boolean,
    label: String,
    showPremiumBadge: Boolean,
    onClick: () -> Unit,
) {
    // The row has a fixed 36dp height and no fill modifier, so it is only as wide as its contents.
    Row(
        modifier = Modifier
            .height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the radio button handles taps; the row and its label have no click handler.
        RadioButton(selected = selected, onClick = onClick)
        Text(label, color = FixedDialogColors.textPrimary)
        if (showPremiumBadge) {
            Text(
                text = stringResource(R.string.premium),
                modifier = Modifier.padding(start = 6.dp),
                color = FixedDialogColors.textSecondary,
                fontSize = 12.sp
            )
        }
    }
}
