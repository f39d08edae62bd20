/*
 * Predicate for removeAll in ImageEditPenDelete: true for a preset whose id equals the current pen
 * id when the predicate is called.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.editElement.PenPreset
import kotlin.jvm.internal.Lambda

internal class ImageEditPenDeleteMatcher(
    private val currentPenId: MutableState<String>
) : Lambda<Boolean>(1), (PenPreset) -> Boolean {
    override fun invoke(it: PenPreset): Boolean = it.id == currentPenId.value
}
