/*
 * Function object that pairs a menu-visibility state with an export-note callback, usable as a
 * no-argument click handler.
 */
package com.jalvidor.livenote.component

import androidx.compose.runtime.MutableState

/** 关闭菜单后触发导出笔记。 */
internal class LiveNoteCoverFaceExportNote(private val onExportNote: () -> Unit, private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Set first, so the menu closes even if onExportNote throws.
        showMenu.value = false
        onExportNote()
    }
}
