/*
 * Singleton (String) -> Unit that ignores its string argument and does nothing.
 */
package com.jalvidor.livenote.component

internal object LiveNoteProjectCarouselNoOp1 : (String) -> Unit {
    override fun invoke(it: String) {}
}
