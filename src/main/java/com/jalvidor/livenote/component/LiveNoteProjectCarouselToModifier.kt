/*
 * Maps any string to the bare Modifier companion, so no modifier is applied.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.Modifier

internal object LiveNoteProjectCarouselToModifier : (String) -> Modifier {
    override fun invoke(it: String): Modifier = Modifier
}
