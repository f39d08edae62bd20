package com.jalvidor.livenote.handwriting

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.editElement.Stroke
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StrokeRendererTest {
    private val zigzag = listOf(Offset(20f, 20f), Offset(60f, 80f), Offset(100f, 20f), Offset(140f, 80f))

    /** Whether any pixel within [radius] px of ([x], [y]) is inked. */
    private fun Bitmap.inkedNear(x: Float, y: Float, radius: Int = 3): Boolean =
        (-radius..radius).any { dx -> (-radius..radius).any { dy -> Color.alpha(getPixel(x.toInt() + dx, y.toInt() + dy)) > 0 } }

    /**
     * Each pen style draws through its brush, on the editor's stroke layer (Compose draw scope, density 2)
     * and on an Android canvas (PDF pages, scale 2), along the stroke's points (the smoothed curve passes
     * through every point) and nowhere far from it.
     */
    @Test
    fun eachPenStyleInksItsStrokeThroughItsPoints() {
        for (style in PenStyle.entries) {
            val spec = PenStyleSpec.spec(style)
            val stroke = Stroke(
                samples = zigzag.toSamples(listOf(10L, 20L, 30L, 40L)),
                color = spec.defaultColor.copy(alpha = spec.defaultOpacity),
                width = 6f,
                style = style,
                id = "render-$style",
            )
            val layer = runBlocking {
                renderStrokeLayerBitmap(listOf(stroke), StrokeLayerBitmapCache.strokesRevision(listOf(stroke)), 320, 200, 2f, null, false)
            }.asAndroidBitmap()
            val page = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)
            StrokeRenderer.drawStrokeOnAndroidCanvas(Canvas(page), stroke, 2f, 2f, 0f, 0f)
            for ((name, bitmap) in listOf("layer" to layer, "canvas" to page)) {
                zigzag.forEach { p -> assertTrue("$style $name at $p", bitmap.inkedNear(p.x * 2, p.y * 2)) }
                assertFalse("$style $name far from the stroke", bitmap.inkedNear(140f * 2, 20f * 2, radius = 8))
            }
        }
    }

    /**
     * A save, the viewer's prefetch and its render bake the same page at once: the overlay they leave is
     * a whole image of the strokes, valid for their revision.
     */
    @Test
    fun concurrentBakesOfOnePageLeaveAWholeOverlay() {
        val dir = Files.createTempDirectory("bake").toFile()
        val strokes = listOf(Stroke(points = zigzag, color = androidx.compose.ui.graphics.Color.Black, width = 6f, id = "baked"))
        runBlocking {
            List(3) { async(Dispatchers.IO) { StrokeOverlayStore.bakeAndSave(dir, "p1.jpg", strokes, 320, 200, 2f) } }.awaitAll()
        }
        val overlay = StrokeOverlayStore.overlayFile(dir, "p1.jpg")
        assertTrue(StrokeOverlayStore.isValid(overlay, StrokeLayerBitmapCache.strokesRevisionFast(strokes), 320, 200))
        assertTrue(BitmapFactory.decodeFile(overlay.path).inkedNear(60f * 2, 80f * 2))
    }
}
