/*
 * Represents ink edits as sealed data values, each holding the strokes the edit touches.
 */
package com.jalvidor.livenote.handwriting

import com.jalvidor.livenote.editElement.Stroke

sealed class InkCommand {
    data class Add(val stroke: Stroke) : InkCommand()
    data class Remove(val strokes: List<Stroke>) : InkCommand()
    data class Clear(val previous: List<Stroke>) : InkCommand()

    /**
     * Snapshot keeps whole stroke lists from before and after, while ReplaceStrokes keeps only the
     * strokes removed and added.
     */
    data class Snapshot(val before: List<Stroke>, val after: List<Stroke>) : InkCommand()
    data class ReplaceStrokes(val removed: List<Stroke>, val added: List<Stroke>) : InkCommand()
}
