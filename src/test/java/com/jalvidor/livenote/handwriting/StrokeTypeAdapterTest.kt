package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.google.gson.reflect.TypeToken
import com.jalvidor.livenote.data.LiveNoteGson
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.editElement.Stroke
import org.junit.Assert.assertEquals
import org.junit.Test

class StrokeTypeAdapterTest {
    private val gson = LiveNoteGson.create()
    private val listType = object : TypeToken<List<Stroke>>() {}.type

    /**
     * Strokes of every style (MARKER included) come back from the app's Gson with their style, colour,
     * width, id and timed samples; a stroke with points only comes back with the same geometry, and the
     * old name HIGHLIGHTER reads as MARKER.
     */
    @Test
    fun strokesRoundTripWithTheirStyle() {
        val strokes = PenStyle.entries.mapIndexed { i, style ->
            Stroke(
                samples = listOf(Offset(1.5f, 2f), Offset(30f, 40.25f)).toSamples(listOf(0L, 1700000000123L + i)),
                color = Color(0xFFEB5757).copy(alpha = 0.35f),
                width = 2.68f + i,
                style = style,
                id = "s_$i",
            )
        }
        assertEquals(strokes, gson.fromJson<List<Stroke>>(gson.toJson(strokes), listType))

        val pointsOnly = Stroke(points = listOf(Offset(3f, 4f), Offset(5f, 6f)), color = Color.Black, width = 4f)
        assertEquals(pointsOnly.points, gson.fromJson(gson.toJson(pointsOnly), Stroke::class.java).points)

        val legacy = """{"style":"HIGHLIGHTER","color":"${Color.Yellow.value}","points":[{"x":1,"y":2},{"x":3,"y":4}]}"""
        assertEquals(PenStyle.MARKER, gson.fromJson(legacy, Stroke::class.java).style)
    }
}
