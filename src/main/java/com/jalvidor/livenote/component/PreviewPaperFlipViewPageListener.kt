/*
 * Another page-change callback that does nothing with the page number it gets.
 */
package com.jalvidor.livenote.component

internal object PreviewPaperFlipViewPageListener : (Int) -> Unit {
    override fun invoke(page: Int) = Unit
}
