/*
 * Checks that PopupMenu runs only the tapped item's action and then hides through onDismiss, with
 * one item built from a vector icon and one from a painter. The test owns the visibility state, so
 * the dismiss lambda setting it false is what removes the menu's nodes.
 */
package com.jalvidor.livenote.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PopupMenuTest {
    @get:Rule val rule = createComposeRule()

    /** Choosing an item (vector or painter icon) closes the menu and runs that item's action only. */
    @Test
    fun popupMenuCallsTheChosenItemsAction() {
        // Snapshot state rather than a plain var, so onDismiss flipping it triggers recomposition
        // of the menu.
        var visible by mutableStateOf(true)
        val chosen = mutableListOf<String>()
        rule.setContent {
            PopupMenu(
                visible = visible,
                onDismiss = { visible = false },
                items = listOf(
                    PopupMenuItem(Icons.Filled.Add, "From images", { chosen += "images" }),
                    PopupMenuItem(rememberVectorPainter(Icons.Filled.Add), "From PDF", { chosen += "pdf" }),
                ),
            )
        }
        rule.onNodeWithText("From PDF").performClick()
        // Lets the click's recomposition settle before the action list and the flag are read.
        rule.waitForIdle()
        assertEquals(listOf("pdf"), chosen)
        assertEquals(false, visible)
        // The untapped item's node goes away only after visible became false and the menu
        // recomposed.
        rule.onNodeWithText("From images").assertDoesNotExist()
    }
}
