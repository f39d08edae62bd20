/*
 * Builds a callback that writes the chosen eraser mode into shared Compose state.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.handwriting.EraserMode

private fun SetEraserMode(eraserMode: MutableState<EraserMode>): (EraserMode) -> Unit = { mode ->
                        eraserMode.value = mode
                    }
