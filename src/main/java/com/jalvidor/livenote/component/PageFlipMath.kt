/*
 * Turns a horizontal drag offset in pixels into what a page-flip book view needs for each page:
 * rotation about the left edge, scale, horizontal shift, draw order, shading, the range of indices
 * to render, and the page to snap to on release. Nearly every function starts from
 * flipScrollPositionX, which splits the offset into a whole page index and an in-page progress.
 * When expandEnabled is true, read pages fan out into a stack on the left and upcoming pages into
 * a stack on the right, spaced by spineStackSpacingForPage; otherwise simple radius windows around
 * scrollIndex apply. All functions are pure and keep no state.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.TransformOrigin
import kotlin.math.abs
import kotlin.math.min

/**
 * Default largest angle a page turns during its own flip; the remaining 35 degrees (180 - 145) are
 * split between the page before and the page after, so angles stay continuous when progress wraps
 * from 1 back to 0.
 */
internal const val flipMaxFixDegreeStandard = 145f

internal const val flipWholeDegree = 180f

internal const val spineBackFanStepDegree = 16f

/** 背/前叠页轻缩放，强化 3D 空间纵深 */
internal const val spineStackScaleStep = 0.035f

/**
 * Floor for both stack scale functions; with a step of 0.035 it is reached once a page sits about
 * 3.43 spacings deep.
 */
internal const val spineStackMinScale = 0.88f

/** 前方叠层开始错开的页距 */
internal const val spineStackOffsetPageThreshold = 2f

/** 翻页旋转轴心：容器左边缘 */
internal val flipTransformOriginLeft = TransformOrigin(0f, 0.5f)

/** 叠层间距：随最大固定角在页宽的 11%～17% 之间取值，并限制在 26 与页宽 22% 之间。 */
internal fun spineStackSpacingForPage(pageWidthDp: Float, flipMaxFixDegree: Float): Float {
    // A larger maximum angle widens the fan by up to 6% of the page width: 145 gives 0.8056 * 0.06
    // ≈ 0.048, so a 360 dp page gets about 0.158 * 360 ≈ 57 dp, below the 79.2 dp upper bound.
    val fan = (flipMaxFixDegree / flipWholeDegree).coerceIn(0f, 1f) * 0.06f
    // coerceIn throws if PAPER_SPINE_STACK_SPACING_DP is above pageWidthDp * 0.22, so the page
    // must be wide enough for that bound.
    return ((fan + 0.11f) * pageWidthDp).coerceIn(
        PAPER_SPINE_STACK_SPACING_DP,
        pageWidthDp * 0.22f
    )
}

internal const val spineStackExitRenderBuffer = 1

internal fun spineForwardCount(
    scrollIndex: Int,
    pageCount: Int,
    maxForwardRadius: Int,
): Int {
    if (pageCount <= 0) return 0
    val lastIndex = pageCount - 1
    // Counts upcoming pages in the right stack, capped by the radius: scrollIndex 7 of 10 pages
    // with radius 4 gives min(4, 2) = 2; an index at or past the end gives 0.
    return minOf(maxForwardRadius, maxOf(0, lastIndex - scrollIndex))
}

internal fun spineAheadBufferIndex(
    scrollIndex: Int,
    pageCount: Int,
    maxForwardRadius: Int,
): Int? {
    val forwardCount = spineForwardCount(scrollIndex, pageCount, maxForwardRadius)
    val entranceOffset = forwardCount + 1
    val lastIndex = pageCount - 1
    val remainingForward = maxOf(0, lastIndex - scrollIndex)
    // A buffer page exists only when more pages remain than the radius can show; then forwardCount
    // equals the radius, so scrollIndex 2, 10 pages and radius 3 give index 6, the same extra
    // index flipVisibleForwardRenderEndIndex adds.
    if (remainingForward <= maxForwardRadius) return null
    return (scrollIndex + entranceOffset).coerceAtMost(lastIndex)
}

internal fun spineAheadStackOffsetThreshold(
    forwardCount: Int,
    maxForwardRadius: Int,
): Float {
    // Float.MAX_VALUE means no page ahead is far enough to be offset. Otherwise the threshold
    // drops by one for each page the stack falls short of the radius, never below 1: radius 4
    // gives 2 with four pages ahead, and 1 with three or two.
    if (forwardCount <= 1) return Float.MAX_VALUE
    return maxOf(1f, spineStackOffsetPageThreshold - (maxForwardRadius - forwardCount))
}

/** 已读叠层在有效滚动位置越过此值后出栈。 */
internal fun spineStackExitThreshold(index: Int, maxBackRadius: Int): Float =
    index + maxBackRadius.toFloat()

/**
 * With index 3 and maxBackRadius 3 the page exits at 6, finishes fading at 7 and stops being
 * rendered at 8.
 */
internal fun spineStackFadeEnd(index: Int, maxBackRadius: Int): Float =
    index + maxBackRadius + 1f

/** 已读叠层的渲染窗口终点：淡出终点之后再多一页。 */
internal fun spineStackRenderEnd(index: Int, maxBackRadius: Int): Float =
    spineStackFadeEnd(index, maxBackRadius) + 1f

/**
 * Role follows the distance from scrollIndex: 0 turns, +1 and -1 are its neighbours, and anything
 * further belongs to a stack.
 */
internal fun flipPageRole(index: Int, scrollIndex: Int): FlipPageRole =
    when (val distance = index - scrollIndex) {
        0 -> FlipPageRole.Turning
        1 -> FlipPageRole.Next
        -1 -> FlipPageRole.Previous
        else -> if (distance < -1) FlipPageRole.StackBehind else FlipPageRole.StackAhead
    }

/** 展开模式下仅翻动页与待翻页启用整体阴影。 */
internal fun spineFlipShadeEnabled(
    index: Int,
    scrollIndex: Int,
    expandEnabled: Boolean,
): Boolean {
    // Outside expanded mode every page gets the shade.
    if (!expandEnabled) return true
    return when (flipPageRole(index, scrollIndex)) {
        FlipPageRole.Turning, FlipPageRole.Next -> true
        FlipPageRole.StackBehind, FlipPageRole.StackAhead, FlipPageRole.Previous -> false
    }
}

/**
 * 书页绕左缘的旋转角（0 为平放，-180 为完全翻过）。
 */
internal fun flipDegreeForIndex(
    index: Int,
    currentPage: Int,
    offsetX: Float,
    pageWidthPx: Float,
    flipMaxFixDegree: Float = flipMaxFixDegreeStandard,
): Float {
    // With the default 145 this is 35 degrees.
    val remainingDegree = flipWholeDegree - flipMaxFixDegree
    // An offsetX between -pageWidthPx and 0 gives start 0 with a negative offset, which is what
    // the first branch catches.
    val (start, offset) = flipScrollPositionX(offsetX, pageWidthPx)

    return when {
        // 向回拖拽
        offset < 0 -> -flipValue(offset) * flipWholeDegree / 4f

        // 当前翻动页
        index == start -> {
            // The first page sweeps from 0 to -145; any later turning page starts at -35 and
            // sweeps -35 - 110 * offset down to -145.
            if (index == 0) {
                -flipValue(offset) * flipMaxFixDegree
            } else {
                -flipValue(offset) * (flipMaxFixDegree - remainingDegree) - remainingDegree
            }
        }

        // 已翻过的页
        index < start -> {
            if (index == start - 1) {
                // The page just turned continues from -145 toward -180 as 145 + 35 * offset,
                // capped at 180 before negation, so it lies flat at offset 1.
                val flippedOffset = flipValue(flipMaxFixDegree + offset * remainingDegree)
                -min(flipWholeDegree, flippedOffset)
            } else {
                -flipWholeDegree
            }
        }

        // 尚未翻动的页
        else -> {
            // Only the next page lifts, from 0 to -35, which is the angle it starts from once
            // progress wraps and it becomes start.
            if (index == start + 1) {
                -remainingDegree * offset
            } else {
                0f
            }
        }
    }
}

/**
 * 翻页缩放：前半程由 1 缩至 0.95，之后保持 0.95。
 */
internal fun flipScaleForIndex(
    index: Int,
    currentPage: Int,
    offsetX: Float,
    pageWidthPx: Float,
): Float {
    // Scale depends only on the offset, so every page receives the same value for a given drag.
    val (start, offset) = flipScrollPositionX(offsetX, pageWidthPx)
    return when {
        // With a positive width, start is below zero only when offsetX is a full page width or
        // more to the left.
        start < 0 -> 1f

        // Linear over the first half of page 0: offset 0.25 gives 1 - 0.05 * 0.5 = 0.975; from
        // page 1 on, or past the middle, it stays at 0.95.
        start > 0 || offset > 0.5f -> 0.95f

        else -> 1f - (1 - 0.95f) * offset * 2
    }
}

/**
 * 翻页水平位移：前半程按缓动增至 transX，之后保持 transX；回拖时为 0。
 */
internal fun flipTranslationXForIndex(
    index: Int,
    currentPage: Int,
    offsetX: Float,
    pageWidthPx: Float,
    transX: Float = 90f,
): Float {
    val (start, offset) = flipScrollPositionX(offsetX, pageWidthPx)
    return when {
        // Back-drags and offsets of a page width or more to the left add no shift.
        start < 0 || offset < 0f -> 0f

        start > 0 || offset > 0.5f -> transX

        else -> {
            // Offset 0.25 maps to eased 0.5, so a transX of 90 gives 45.
            val eased = flipEaseInOut(offset * 2)
            transX * eased
        }
    }
}

/** 松手后的吸附目标页：进度过半则进入下一页。 */
internal fun flipSnapTargetPage(
    offsetX: Float,
    pageWidthPx: Float,
    pageCount: Int,
): Int {
    if (pageWidthPx <= 0f || pageCount <= 0) return 0
    // With width 200, offsetX 300 is page 1 at 0.5 and snaps to 2; offsetX -50 is page 0 at -0.25
    // and snaps to 0; the result is clamped to the last page.
    val (page, progress) = flipScrollPositionX(offsetX, pageWidthPx)
    val carry = if (progress >= 0.5f) 1 else 0
    return (page + carry).coerceIn(0, pageCount - 1)
}

/**
 * 归位动画期间将渲染偏移限制在目标页之内。
 */
internal fun flipClampedVisualOffsetX(
    offsetX: Float,
    pageWidthPx: Float,
    isSettling: Boolean,
    settleTargetPage: Int,
): Float {
    if (!isSettling || settleTargetPage < 0 || pageWidthPx <= 0f) return offsetX
    // The 0.999 keeps the capped offset just short of the next page boundary, so
    // flipScrollPositionX still reports the target page: target 2 at width 200 caps offsetX at
    // 599.8.
    val settleCap = (settleTargetPage + 0.999f) * pageWidthPx
    return min(offsetX, settleCap)
}

/** 由偏移量拆出整页索引与页内进度。 */
internal fun flipScrollPositionX(offsetX: Float, pageWidthPx: Float): Pair<Int, Float> {
    val rawPage = offsetX / pageWidthPx
    // toInt truncates toward zero and % keeps the sign of offsetX, so 450 at width 200 gives (2,
    // 0.25), -50 gives (0, -0.25) and -250 gives (-1, -0.25).
    val truncPage = rawPage.toInt()
    val progress = (offsetX % pageWidthPx) / pageWidthPx

    return truncPage to progress
}

/** 页内进度处于中段时视为正在翻页；首页起始阶段除外。 */
internal fun isFlipInProgress(offsetX: Float, pageWidthPx: Float): Boolean {
    if (pageWidthPx <= 0f) return false
    val (start, offset) = flipScrollPositionX(offsetX, pageWidthPx)
    // On page 0 the first 15% of travel does not count as flipping; elsewhere progress between
    // 0.06 and 0.94 does, so offset 0.1 is false on page 0 but true on page 1.
    if (start == 0 && offset < 0.15f) return false
    return offset in 0.06f..0.94f
}

/** 整页索引加上限制在 [0, 1] 的页内进度。 */
internal fun flipEffectiveScroll(offsetX: Float, pageWidthPx: Float): Float {
    if (pageWidthPx <= 0f) return 0f
    val (start, offset) = flipScrollPositionX(offsetX, pageWidthPx)
    // Negative progress clamps to 0, so a back-drag from page 0 reads as 0: offsetX 450 at width
    // 200 gives 2.25, -50 gives 0.
    return start + offset.coerceIn(0f, 1f)
}

/** 可见窗口的起始索引。 */
internal fun flipVisibleStartIndex(
    offsetX: Float,
    pageWidthPx: Float,
    restRadius: Int,
    maxBackRadius: Int,
    scrollIndex: Int,
    expandEnabled: Boolean,
): Int {
    if (!expandEnabled) return (scrollIndex - restRadius).coerceAtLeast(0)
    val effective = flipEffectiveScroll(offsetX, pageWidthPx)
    // Effective 5.3 with maxBackRadius 3 gives 3.3, truncated to 3.
    return (effective - maxBackRadius + 1).toInt().coerceAtLeast(0)
}

/**
 * 渲染起始索引：展开模式下向前纳入仍处于渲染窗口内的已读叠层。
 */
internal fun flipVisibleRenderStartIndex(
    offsetX: Float,
    pageWidthPx: Float,
    restRadius: Int,
    maxBackRadius: Int,
    scrollIndex: Int,
    expandEnabled: Boolean,
): Int {
    var start = flipVisibleStartIndex(offsetX, pageWidthPx, restRadius, maxBackRadius, scrollIndex, expandEnabled)
    if (!expandEnabled) return start

    val effective = flipEffectiveScroll(offsetX, pageWidthPx)
    // Walks back while the previous page has not passed its render end (index + maxBackRadius +
    // 2): with effective 5.3 and maxBackRadius 3, index 2 (end 7) and 1 (end 6) are pulled in but
    // index 0 (end 5) is not, so rendering starts at 1.
    while (start > 0 && effective < spineStackRenderEnd(start - 1, maxBackRadius)) {
        start--
    }
    return start
}

/** 需要渲染的页索引范围。 */
internal fun flipVisibleIndexRange(
    scrollIndex: Int,
    pageCount: Int,
    restRadius: Int,
    maxBackRadius: Int,
    forwardRadius: Int,
    offsetX: Float,
    pageWidthPx: Float,
    expandEnabled: Boolean,
): IntRange {
    val start =
        flipVisibleRenderStartIndex(offsetX, pageWidthPx, restRadius, maxBackRadius, scrollIndex, expandEnabled)
    // offsetX and pageWidthPx are passed so the end can include the forward buffer page while a
    // flip is moving.
    val end =
        flipVisibleForwardRenderEndIndex(
            scrollIndex,
            pageCount,
            forwardRadius,
            expandEnabled,
            offsetX,
            pageWidthPx,
        )
    return start..end
}

/** 前向可见窗口的结束索引。 */
internal fun flipVisibleForwardEndIndex(
    scrollIndex: Int,
    pageCount: Int,
    maxForwardRadius: Int,
    expandEnabled: Boolean,
): Int {
    // With no pages the end index is 0.
    if (pageCount <= 0) return 0
    if (!expandEnabled) return (scrollIndex + maxForwardRadius).coerceAtMost(pageCount - 1)
    val lastIndex = pageCount - 1
    // The radius is cut at the pages remaining, so the end never passes the last index.
    return (
        scrollIndex +
            minOf(maxForwardRadius, maxOf(0, lastIndex - scrollIndex))
        ).coerceAtMost(lastIndex)
}

/**
 * 前向渲染结束索引：展开模式下翻动中额外渲染前方缓冲页。
 */
internal fun flipVisibleForwardRenderEndIndex(
    scrollIndex: Int,
    pageCount: Int,
    maxForwardRadius: Int,
    expandEnabled: Boolean,
    offsetX: Float = 0f,
    pageWidthPx: Float = 0f,
): Int {
    val base = flipVisibleForwardEndIndex(scrollIndex, pageCount, maxForwardRadius, expandEnabled)
    if (!expandEnabled) return base

    val lastIndex = pageCount - 1
    // No buffer page when the radius already reaches the last page.
    if (maxOf(0, lastIndex - scrollIndex) <= maxForwardRadius) return base

    // 未翻动时不需要缓冲页
    if (pageWidthPx > 0f && flipScrollPositionX(offsetX, pageWidthPx).second <= 0f) return base
    return (base + 1).coerceAtMost(lastIndex)
}

/**
 * 书页的绘制层级：翻动页最高，叠层随深度递减。
 */
internal fun flipPageZIndex(
    index: Int,
    scrollIndex: Int,
    offsetX: Float,
    pageWidthPx: Float,
    expandEnabled: Boolean,
): Float {
    // Outside expanded mode order falls by one per page of distance: scrollIndex itself gets 4,
    // its neighbours 3.
    if (!expandEnabled) return 4f - abs(index - scrollIndex)
    return when (flipPageRole(index, scrollIndex)) {

        FlipPageRole.Turning -> 10f

        FlipPageRole.Next -> 9f
        FlipPageRole.Previous -> 8f
        else -> {
            // Both stacks sit below the three active pages and lose 0.6 per step: the page two
            // behind gets 5.9, two ahead 6.5, three ahead 5.9.
            val minZ = 6.5f
            val decayPerStep = 0.6f
            when (flipPageRole(index, scrollIndex)) {

                FlipPageRole.StackBehind -> {
                    val stackDepth = scrollIndex - index - 1
                    minZ - stackDepth * decayPerStep
                }

                FlipPageRole.StackAhead -> {
                    val stackDepth = index - scrollIndex - 2
                    minZ - stackDepth * decayPerStep
                }

                else -> minZ
            }
        }
    }
}

/**
 * 展开模式下的翻页角度：已读叠层完全翻过，前方叠层保持平放。
 */
internal fun spineFlipDegreeForIndex(
    index: Int,
    currentPage: Int,
    offsetX: Float,
    pageWidthPx: Float,
    expandEnabled: Boolean,
    flipMaxFixDegree: Float = flipMaxFixDegreeStandard,
): Float {
    val (start, offset) = flipScrollPositionX(offsetX, pageWidthPx)
    if (!expandEnabled) {
        return flipDegreeForIndex(
            index,
            currentPage,
            offsetX,
            pageWidthPx,
            flipMaxFixDegree,
        )
    }
    val remainingDegree = flipWholeDegree - flipMaxFixDegree
    // Roles here use start from offsetX, so they follow the drag as it crosses page boundaries.
    return when (flipPageRole(index, start)) {
        FlipPageRole.Previous, FlipPageRole.Turning -> flipDegreeForIndex(
            index,
            currentPage,
            offsetX,
            pageWidthPx,
            flipMaxFixDegree,
        )

        // The next page lifts from 0 to -35 with the default maximum; a back-drag clamps it flat.
        FlipPageRole.Next -> -remainingDegree * offset.coerceIn(0f, 1f)

        // Stacked read pages lie fully turned, while pages stacked ahead stay flat.
        FlipPageRole.StackBehind -> -flipWholeDegree

        FlipPageRole.StackAhead -> 0f
    }
}

/**
 * 已读叠层向左的偏移（dp）：与有效滚动位置相距超过两页后按间距展开。
 */
internal fun spineReadStackTranslationX(
    index: Int,
    scrollIndex: Int,
    offsetX: Float,
    pageWidthPx: Float,
    spacingDp: Float,
    restRadius: Int,
    maxBackRadius: Int,
    expandEnabled: Boolean,
): Float {
    if (!expandEnabled || spacingDp <= 0f || pageWidthPx <= 0f) return 0f
    if (index >= scrollIndex) return 0f
    // Only pages more than one before scrollIndex move.
    if (flipPageRole(index, scrollIndex) == FlipPageRole.Previous) return 0f

    val effective = flipEffectiveScroll(offsetX, pageWidthPx)
    val stackStart = flipVisibleStartIndex(offsetX, pageWidthPx, restRadius, maxBackRadius, scrollIndex, expandEnabled)
    val exitThreshold = spineStackExitThreshold(index, maxBackRadius)
    // stackEnd is where the page stops moving; it is at least just past two pages behind so the
    // frozen offset is never zero.
    val stackEnd = maxOf(exitThreshold, index + 2f + 0.01f)
    // A page below the visible start but still rendered freezes at its stackEnd position instead
    // of following the scroll.
    val reference = when {
        index < stackStart -> stackEnd
        else -> effective
    }

    val pagesBehind = reference - index
    if (pagesBehind <= 2f) return 0f
    // With spacing 57, maxBackRadius 3 and effective 5.3, index 3 is visible and 2.3 pages behind,
    // giving -17.1; index 2 is below start 3, so its reference is max(5, 4.01) = 5, giving -57.
    return -spacingDp * (pagesBehind - 2f)
}

/** 前方叠层静止时超出阈值的深度。 */
private fun spineAheadStackSlotRestDepth(
    pagesAhead: Int,
    offsetThreshold: Float,
): Float = (pagesAhead - offsetThreshold).coerceAtLeast(0f)

/**
 * 前方叠层向右的偏移（dp）。
 */
internal fun spineAheadStackTranslationX(
    index: Int,
    scrollIndex: Int,
    offsetX: Float,
    pageWidthPx: Float,
    spacingDp: Float,
    pageCount: Int,
    maxForwardRadius: Int,
    expandEnabled: Boolean,
): Float {
    if (!expandEnabled || spacingDp <= 0f || pageWidthPx <= 0f || pageCount <= 0) return 0f
    if (index <= scrollIndex) return 0f
    if (flipPageRole(index, scrollIndex) == FlipPageRole.Next) return 0f

    val forwardCount = spineForwardCount(scrollIndex, pageCount, maxForwardRadius)
    if (forwardCount <= 1) return 0f

    val offsetThreshold = spineAheadStackOffsetThreshold(forwardCount, maxForwardRadius)
    // Slots are the room beyond the threshold: three pages ahead with radius 3 gives threshold 2,
    // one slot and a maxAheadOffset of one spacing.
    val aheadSlots = forwardCount - offsetThreshold
    val maxAheadOffset = spacingDp * aheadSlots.coerceAtLeast(0f)
    val bufferIndex = spineAheadBufferIndex(scrollIndex, pageCount, maxForwardRadius)
    val (_, progress) = flipScrollPositionX(offsetX, pageWidthPx)
    val p = progress.coerceIn(0f, 1f)

    // 前向缓冲页：首页时随进度滑入，否则保持最大偏移
    if (bufferIndex != null && index == bufferIndex) {
        // The buffer page slides in with progress only on the first page; elsewhere it sits at the
        // full offset from the start.
        return when {
            scrollIndex != 0 -> maxAheadOffset
            p <= 0f -> 0f
            else -> maxAheadOffset * p
        }
    }

    // On the first page the stack stays closed at rest and opens in proportion to progress: with
    // threshold 2, index 3 moves spacing * 1 * p.
    if (scrollIndex == 0) {
        val restDepth = spineAheadStackSlotRestDepth(index - scrollIndex, offsetThreshold)
        if (index - scrollIndex <= offsetThreshold || p <= 0f) return 0f
        return spacingDp * restDepth * p
    }

    val effective = flipEffectiveScroll(offsetX, pageWidthPx)
    val scrolledSlotIndex = when {
        // With scrollIndex 2, radius 3, 10 pages and spacing 57, at effective 2.25 index 4 gives 4
        // - 2.25 - 2 + 1 = 0.75, so 42.75, and index 5 gives 1.75, clamped to one slot, so 57; a
        // stack shorter than the radius drops the +1.
        forwardCount < maxForwardRadius -> index - effective - offsetThreshold
        else -> (index - effective - offsetThreshold + 1f)
    }
    return spacingDp * scrolledSlotIndex.coerceIn(0f, aheadSlots.coerceAtLeast(0f))
}

/**
 * 已读叠层缩放：随偏移深度递减，下限为 [spineStackMinScale]。
 */
internal fun spineReadStackScale(
    index: Int,
    scrollIndex: Int,
    stackTranslationDp: Float,
    spacingDp: Float,
    expandEnabled: Boolean,
): Float {
    if (!expandEnabled || spacingDp <= 0f) return 1f
    if (index >= scrollIndex) return 1f
    if (flipPageRole(index, scrollIndex) == FlipPageRole.Previous) return 1f
    if (stackTranslationDp >= 0f) return 1f
    // Depth counts spacings: -57 at spacing 57 is depth 1, scale 0.965; depth 4 would give 0.86,
    // raised to 0.88.
    val stackDepth = abs(stackTranslationDp) / spacingDp
    return (1f - stackDepth * spineStackScaleStep).coerceIn(spineStackMinScale, 1f)
}

/** 前方叠层缩放：随偏移深度递减，下限为 [spineStackMinScale]。 */
internal fun spineAheadStackScale(
    index: Int,
    scrollIndex: Int,
    stackTranslationDp: Float,
    spacingDp: Float,
    expandEnabled: Boolean,
): Float {
    if (!expandEnabled || spacingDp <= 0f) return 1f
    if (index <= scrollIndex) return 1f
    if (flipPageRole(index, scrollIndex) == FlipPageRole.Next) return 1f
    if (stackTranslationDp <= 0f) return 1f
    // Same rule for the right stack, whose offsets are positive.
    val stackDepth = stackTranslationDp / spacingDp
    return (1f - stackDepth * spineStackScaleStep).coerceIn(spineStackMinScale, 1f)
}

/** 三次缓入缓出 */
private fun flipEaseInOut(value: Float): Float = if (value < 0.5f) {
    // Cubic in, mirrored cubic out: 0.25 gives 0.0625, 0.5 gives 0.5, 0.75 gives 0.9375.
    4 * value * value * value
} else {
    val shifted = value * 2 - 2
    1 + (value - 1) * shifted * shifted
}

/** 恒等映射 */
private fun flipValue(degree: Float): Float = degree
