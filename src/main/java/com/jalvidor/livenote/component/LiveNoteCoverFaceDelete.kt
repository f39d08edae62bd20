/*
 * Function object that pairs a menu-visibility state with a delete callback, so it can serve as a
 * click handler.
 */
package com.jalvidor.livenote.component

import androidx.compose.runtime.MutableState

/** 关闭菜单后触发删除。 */
internal class LiveNoteCoverFaceDelete(private val onDelete: () -> Unit, private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Set first, so the menu is already closed even if onDelete throws.
        showMenu.value = false
        onDelete()
    }
}
