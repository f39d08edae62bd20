package com.jalvidor.livenote.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.ui.theme.FixedDialogColors

/**
 * A menu of [items] anchored where [modifier] places it. Choosing an item closes the menu and then
 * runs the item's action; a tap outside or back only closes it. An item icon is drawn when it is an
 * [ImageVector] or a [Painter], tinted with the item's tint.
 */
@Composable
fun PopupMenu(
    visible: Boolean,
    onDismiss: () -> Unit,
    items: List<PopupMenuItem>,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        DropdownMenu(
            expanded = visible,
            onDismissRequest = onDismiss,
        ) {
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.text, color = FixedDialogColors.textPrimary) },
                    onClick = {
                        onDismiss()
                        item.onClick()
                    },
                    leadingIcon = {
                        when (val icon = item.icon) {
                            is ImageVector -> Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = item.tint)
                            is Painter -> Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = item.tint)
                        }
                    },
                )
            }
        }
    }
}
