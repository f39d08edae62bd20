package com.jalvidor.livenote.crop

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.png
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropMaskTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A 400x200 photo shown fitted in a 300x300 view (bars above and below). A circle mask writes a PNG of
     * the box under it, opaque photo inside the circle and transparent in its corners; a drawn triangle
     * writes the box around its points, transparent outside the triangle. Both land in the project's folder.
     */
    @Test
    fun cropMaskOfAShapeWritesAPngMaskedToIt() {
        val photo = png("photo.png", 400, 200, Color.RED)
        val view = Size(300f, 300f)

        val (circleUri, circleRatio) = applyCropMaskAndSave(context, photo, MaskPath(CropType.CIRCLE, shapeSize = Size(90f, 90f), position = Offset(150f, 150f), viewSize = view), "crop-project")!!
        val circle = BitmapFactory.decodeFile(circleUri.path)
        assertEquals(File(context.filesDir, "projects/crop-project"), File(circleUri.path!!).parentFile)
        assertEquals(120 to 120, circle.width to circle.height)
        assertEquals(1f, circleRatio)
        assertEquals(Color.RED, circle.getPixel(60, 60))
        assertEquals(0, Color.alpha(circle.getPixel(3, 3)))
        assertEquals(0, Color.alpha(circle.getPixel(116, 116)))
        // Placed 40 px past the photo's top edge, the box ends at the circle's bottom edge all the same.
        val overTop = MaskPath(CropType.CIRCLE, shapeSize = Size(90f, 90f), position = Offset(150f, 90f), viewSize = view)
        val clipped = BitmapFactory.decodeFile(applyCropMaskAndSave(context, photo, overTop, "crop-project")!!.first.path)
        assertEquals(120 to 80, clipped.width to clipped.height)

        // Triangle (75,100)-(225,100)-(75,175) in view px; the photo shows at scale 3/4 below a 75 px bar.
        val triangle = MaskPath(CropType.DRAW, points = listOf(Offset(75f, 100f), Offset(225f, 100f), Offset(75f, 175f)), viewSize = view)
        val drawn = BitmapFactory.decodeFile(applyCropMaskAndSave(context, photo, triangle, "crop-project")!!.first.path)
        assertEquals(200 to 100, drawn.width to drawn.height)
        assertEquals(Color.RED, drawn.getPixel(20, 20))
        assertEquals(0, Color.alpha(drawn.getPixel(180, 80)))
    }
}
