package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.editElement.Stroke
import org.junit.Assert.assertEquals
import org.junit.Test

class StrokeHitTesterTest {
    private fun stroke(id: String?, from: Offset, to: Offset) =
        Stroke(samples = listOf(from, to).toSamples(), color = Color.Black, width = 3f, id = id)

    /**
     * A lasso (an open outline, as the finger drew it) selects the strokes with a point inside it, even
     * where they run out of it, and none wholly outside, nor in the notch of a concave outline.
     */
    @Test
    fun lassoSelectsTheStrokesInsideItsPolygon() {
        val lasso = listOf(Offset(0f, 0f), Offset(100f, 0f), Offset(100f, 100f), Offset(60f, 100f), Offset(60f, 40f), Offset(40f, 40f), Offset(40f, 100f), Offset(0f, 100f))
        val strokes = listOf(
            stroke("inside", Offset(10f, 10f), Offset(90f, 20f)),
            stroke("crossing", Offset(20f, 80f), Offset(20f, 180f)),
            stroke("outside", Offset(150f, 10f), Offset(180f, 90f)),
            stroke("notch", Offset(45f, 60f), Offset(55f, 90f)),
        )
        assertEquals(setOf("inside", "crossing"), StrokeHitTester.findStrokesInPolygon(strokes, lasso))
    }
}
