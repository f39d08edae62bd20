/*
 * Draws a sample stroke for a pen preset into whichever DrawScope it is invoked with.
 */
package com.jalvidor.livenote

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.PenPreset
import com.jalvidor.livenote.handwriting.StrokeRenderer
import com.jalvidor.livenote.handwriting.StrokeSample

internal class PenPresetPreview(private val preset: PenPreset) : (DrawScope) -> Unit {
    override fun invoke(ds: DrawScope) {
        val raw = StrokeRenderer.previewStroke(preset.style, preset.color, preset.width, preset.opacity)
        // Sample coordinates are multiplied by the canvas size, treating them as fractions of it,
        // and stroke width scales with 8% of height, e.g. width 2 on a 100 px tall canvas gives 16
        // px.
        val scaled = raw.copy(
            samples = raw.samples.map {
                StrokeSample(it.x * ds.size.width, it.y * ds.size.height, it.timestamp)
            },
            width = preset.width * ds.size.height * 0.08f,
        )
        StrokeRenderer.drawStroke(ds, scaled, ds.density)
    }
}
