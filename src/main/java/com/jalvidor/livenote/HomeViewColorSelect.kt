/*
 * Wraps one color choice as a callback that sets the view model's background color.
 */
package com.jalvidor.livenote

import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.data.LiveNoteViewModel

/**
 * Nothing changes until the returned lambda runs, and each run reapplies the same captured color.
 */
fun HomeViewColorSelect(viewModel: LiveNoteViewModel, color: Color): () -> Unit = {
                                        viewModel.setBackgroundColor(color)
                                    }
