/*
 * Builds a callback that stores each new eraser radius into the given float state.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableFloatState

private fun SetEraserRadius(eraserRadiusDp: MutableFloatState): (Float) -> Unit = { radius ->
                        eraserRadiusDp.floatValue = radius
                    }
