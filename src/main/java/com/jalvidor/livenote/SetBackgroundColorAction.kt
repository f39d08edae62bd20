/*
 * Passes the color fixed at construction to viewModel.setBackgroundColor each time it is invoked.
 */
package com.jalvidor.livenote

import androidx.compose.ui.graphics.Color

import com.jalvidor.livenote.data.LiveNoteViewModel

private class SetBackgroundColorAction(
    private val viewModel: LiveNoteViewModel,
    private val color: Color,
) : () -> Unit {
    override fun invoke() {
        viewModel.setBackgroundColor(color)
    }
}
