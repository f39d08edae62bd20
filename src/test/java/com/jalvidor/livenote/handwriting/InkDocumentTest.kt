package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.editElement.Stroke
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InkDocumentTest {
    /** A stroke along y from x 0 to 100, a point every 10, as the editor makes it (no id). */
    private fun line(y: Float, style: PenStyle = PenStyle.PEN) = Stroke(
        samples = (0..10).map { StrokeSample(it * 10f, y, it * 16L) },
        color = Color(0xFF2F80ED),
        width = 4f,
        style = style,
    )

    private fun InkDocument.erase(path: List<Offset>, mode: EraserMode) {
        beginEraseGesture()
        applyEraserSegment(path, 5f, mode)
        commitEraseGesture()
    }

    /** PATH cuts a stroke where the eraser crosses it, keeping both ends; STROKE removes what it touches. */
    @Test
    fun erasingSplitsOrRemovesStrokesByMode() {
        val doc = InkDocument(listOf(line(50f, PenStyle.FOUNTAIN_PEN), line(150f)))
        val across = listOf(Offset(48f, 46f), Offset(52f, 54f))

        doc.erase(across, EraserMode.PATH)
        val pieces = doc.strokes.filter { it.samples.first().y == 50f }
        assertEquals(2, pieces.size)
        assertTrue(pieces.all { it.style == PenStyle.FOUNTAIN_PEN && it.width == 4f && it.id != null && it.points == it.samples.toOffsets() })
        assertEquals(listOf(0f to 40f, 60f to 100f), pieces.map { it.samples.first().x to it.samples.last().x }.sortedBy { it.first })

        doc.erase(listOf(Offset(30f, 150f)), EraserMode.STROKE)
        assertEquals(pieces.toSet(), doc.strokes.toSet())

        // An eraser that touches nothing records no step: one undo brings back the whole line at y 150.
        doc.erase(listOf(Offset(50f, 300f)), EraserMode.PATH)
        doc.undo()
        assertEquals(3, doc.strokes.size)
    }

    /** Add (of a stroke without id), erase and clear are each undone and redone as one step. */
    @Test
    fun undoAndRedoOfAddEraseAndClear() {
        val doc = InkDocument()
        doc.execute(InkCommand.Add(line(50f)))
        doc.undo()
        assertTrue(doc.strokes.isEmpty())
        doc.redo()
        doc.execute(InkCommand.Add(line(150f)))
        val drawn = doc.strokes
        assertEquals(2, drawn.size)

        doc.erase(listOf(Offset(20f, 150f), Offset(80f, 150f)), EraserMode.STROKE)
        assertEquals(1, doc.strokes.size)
        doc.undo()
        assertEquals(drawn, doc.strokes)
        doc.redo()
        assertEquals(1, doc.strokes.size)

        doc.execute(InkCommand.Clear(doc.strokes))
        assertTrue(doc.strokes.isEmpty())
        doc.undo()
        assertEquals(drawn.take(1), doc.strokes)
        doc.redo()
        assertTrue(doc.strokes.isEmpty())

        // A new edit after undo drops the undone branch.
        doc.undo()
        doc.execute(InkCommand.Add(line(250f)))
        assertFalse(doc.canRedo)
        assertEquals(2, doc.strokes.size)
    }
}
