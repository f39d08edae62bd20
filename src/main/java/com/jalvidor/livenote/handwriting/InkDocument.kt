/*
 * Keeps an ordered stroke list and changes it by applying commands forward or backward, matching
 * strokes by id, so every stroke that enters the list first passes through ensureId. Undo reverses
 * a command and moves it to the redo stack, and redo does the opposite. Erasing needs the call
 * order begin, any number of segments, then commit. eraseSnapshot and eraseDirty carry state
 * across those three calls. Translation rewrites a stroke at its index and invalidates the
 * renderer cache entry for that id.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import com.jalvidor.livenote.editElement.Stroke

/**
 * 手写文档：维护笔画列表与命令式 Undo/Redo 历史（最多 [MAX_UNDO] 步）。
 *
 * 画笔与橡皮的变更通过 [execute] 进入撤销历史；移动笔画直接改写列表，不入撤销历史。
 * 橡皮连续擦除的一整条手势在 [beginEraseGesture] 至 [commitEraseGesture] 之间合并为
 * 一个 [InkCommand.Snapshot]。
 */
class InkDocument(initial: List<Stroke> = emptyList()) {

    private val _strokes: MutableList<Stroke> = initial.map { it.ensureId() }.toMutableList()
    /**
     * Returns a copy, so callers cannot change the internal list, and each read allocates a new
     * list.
     */
    val strokes: List<Stroke> get() = _strokes.toList()

    private val undoStack = ArrayDeque<InkCommand>()
    private val redoStack = ArrayDeque<InkCommand>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /** 执行命令：应用变更、压入 undo 栈、清空 redo 栈、超过上限丢弃最旧。 */
    fun execute(command: InkCommand) {
        // An added stroke gets its id here, so undo and redo find the same stroke again.
        val stored = if (command is InkCommand.Add) InkCommand.Add(command.stroke.ensureId()) else command
        applyForward(stored)
        undoStack.add(stored)
        redoStack.clear()
        // With MAX_UNDO at 50, the 51st execute drops the oldest command, which can then no longer
        // be undone.
        while (undoStack.size > MAX_UNDO) undoStack.removeFirst()
    }

    fun undo() {
        // An empty stack makes this a no-op, and nothing is pushed to redo.
        val cmd = undoStack.removeLastOrNull() ?: return
        applyBackward(cmd)
        redoStack.add(cmd)
    }

    fun redo() {
        val cmd = redoStack.removeLastOrNull() ?: return
        applyForward(cmd)
        undoStack.add(cmd)
    }

    /** 重置为全新集合，清空历史。 */
    fun reset(newStrokes: List<Stroke>) {
        _strokes.clear()
        _strokes.addAll(newStrokes.map { it.ensureId() })
        undoStack.clear()
        redoStack.clear()
    }

    private fun applyForward(cmd: InkCommand) {
        when (cmd) {
            is InkCommand.Add -> _strokes.add(cmd.stroke.ensureId())
            is InkCommand.Remove -> {
                // Strokes with a null id are left out of the set, so they remove nothing.
                val ids = cmd.strokes.mapNotNull { it.id }.toSet()
                _strokes.removeAll { it.id in ids }
            }
            is InkCommand.ReplaceStrokes -> {
                val rIds = cmd.removed.mapNotNull { it.id }.toSet()
                _strokes.removeAll { it.id in rIds }
                _strokes.addAll(cmd.added.map { it.ensureId() })
            }
            is InkCommand.Clear -> _strokes.clear()
            is InkCommand.Snapshot -> {
                _strokes.clear()
                _strokes.addAll(cmd.after.map { it.ensureId() })
            }
        }
    }

    private fun applyBackward(cmd: InkCommand) {
        when (cmd) {
            is InkCommand.Add -> _strokes.removeAll { it.id == cmd.stroke.id }
            is InkCommand.Remove -> _strokes.addAll(cmd.strokes.map { it.ensureId() })
            is InkCommand.ReplaceStrokes -> {
                val aIds = cmd.added.mapNotNull { it.id }.toSet()
                _strokes.removeAll { it.id in aIds }
                _strokes.addAll(cmd.removed.map { it.ensureId() })
            }
            is InkCommand.Clear -> _strokes.addAll(cmd.previous.map { it.ensureId() })
            is InkCommand.Snapshot -> {
                _strokes.clear()
                _strokes.addAll(cmd.before.map { it.ensureId() })
            }
        }
    }

    // ---- 移动笔画（直接改写列表 + 使缓存失效，不入 undo 栈） ----

    fun translateStroke(id: String, delta: Offset) {
        val i = _strokes.indexOfFirst { it.id == id }
        // An unknown id is ignored.
        if (i < 0) return
        val old = _strokes[i]
        // Samples and points are shifted by the same delta, and sample timestamps are kept.
        val samples = old.resolvedSamples().map { StrokeSample(it.x + delta.x, it.y + delta.y, it.timestamp) }
        val newPts = old.points.map { Offset(it.x + delta.x, it.y + delta.y) }
        // Writing back at index i keeps the stroke's place in drawing order.
        _strokes[i] = old.copy(points = newPts, samples = samples).ensureId()
        StrokeRenderer.invalidateCache(id)
    }

    fun translateStrokes(ids: Collection<String>, delta: Offset) {
        ids.forEach { translateStroke(it, delta) }
    }

    // ---- 橡皮手势：拖动过程中实时改 strokes，手势结束再统一入 undo ----

    private var eraseSnapshot: List<Stroke>? = null
    private var eraseDirty = false

    fun beginEraseGesture() {
        // This copy is taken before any segment changes the list and becomes the Snapshot's before
        // state.
        eraseSnapshot = _strokes.toList()
        eraseDirty = false
    }

    /** 单段橡皮路径：合成后（笔画删除 + 分割新段）即时作用到 strokes。 */
    fun applyEraserSegment(eraserPath: List<Offset>, radiusDp: Float, mode: EraserMode) {
        if (eraserPath.isEmpty()) return
        val result = EraserEngine.eraseAlongPath(_strokes, eraserPath, radiusDp, mode)
        // A segment that removes nothing leaves eraseDirty unset, so a gesture that erases nothing
        // adds no undo entry.
        if (result.removed.isEmpty()) return

        val rIds = result.removed.mapNotNull { it.id }.toSet()
        _strokes.removeAll { it.id in rIds }
        // 仅 PATH 模式保留分割产生的新片段；其他模式只删除。
        if (mode == EraserMode.PATH) _strokes.addAll(result.added.map { it.ensureId() })
        // Only the removed ids are invalidated. Fragments added in PATH mode get new ids from
        // ensureId.
        result.removed.forEach { it.id?.let(StrokeRenderer::invalidateCache) }

        eraseDirty = true
    }

    fun commitEraseGesture() {
        val snap = eraseSnapshot
        // The snapshot is cleared before the check, so a second commit without a new begin does
        // nothing.
        eraseSnapshot = null
        if (eraseDirty && snap != null) {
            // Going through execute clears redo and applies the cap. Applying after here sets the
            // list to contents it already holds.
            execute(InkCommand.Snapshot(before = snap, after = _strokes.toList()))
            eraseDirty = false
        }
    }

    companion object {
        const val MAX_UNDO = 50
    }
}

/** 确保笔画带有 id，缺失或空白时按时间戳与哈希生成。 */
private fun Stroke.ensureId(): Stroke =
    if (id.isNullOrBlank()) copy(id = "s_${System.currentTimeMillis()}_${hashCode()}") else this
