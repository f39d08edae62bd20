/*
 * Turns a horizontal scroll position, counted in page widths, into a page-turning view whose stack
 * of sheets stays pinned in the middle of the screen. Drags or a caller-supplied
 * controlledProgress move the scroll. Effects report progress and the page a drag is heading to,
 * and once the scroll rests they snap it to a page with a 350 ms animation before calling
 * onPageChange. While drawing, the offset passes through flip helpers that pick which indices to
 * show and give each one its Y rotation, z order, scale and x shift, with backView shown past 90
 * degrees. A non-null flipExpandMaxBackRadius switches on spine mode, which adds stack offsets,
 * outlines and a spine line.
 */
package com.jalvidor.livenote.component

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.jalvidor.livenote.ui.theme.PaperColors
import com.jalvidor.livenote.ui.theme.PaperShapes
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

internal const val PAPER_SPINE_FLIP_MAX_BACK_RADIUS = 5
internal const val PAPER_SPINE_FORWARD_RADIUS = 5
internal const val PAPER_SPINE_STACK_SPACING_DP = 26f

internal const val BOOK_CURL_VISIBLE_RADIUS = 2

@Composable
fun EdgeCurlFlipLayer(
    pageCount: Int,
    pageSize: Size,
    visiblePageRadius: Int,
    flipMaxFixDegree: Float = flipMaxFixDegreeStandard,
    flipExpandMaxBackRadius: Int? = null,
    forwardRadius: Int = visiblePageRadius,
    stackRevealSpacingDp: Float = 0f,
    frontView: @Composable (pageNumber: Int) -> Unit,
    backView: @Composable (pageNumber: Int) -> Unit,
    emptyView: @Composable () -> Unit,
    controlledProgress: Float? = null,
    controlledBasePage: Int = 0,
    onPageChange: (Int) -> Unit = {},
    onScrollProgress: (Float) -> Unit = {},
    onScrollInProgress: (Boolean) -> Unit = {},
    onClick: (Int) -> Unit = {},
    edgeColor: Color = PaperColors.PageEdge,
    spineColor: Color = PaperColors.Spine,
) {
    // Page width in dp. pageSize is read as dp throughout (it is passed to .dp below), so every
    // scroll value in pixels is divided by density before it is compared with pW.
    val pW = pageSize.width
    val density = LocalDensity.current
    val hScrollState = rememberScrollState()
    // Width of the visible area in dp, recorded by the layout probe below. It stays 0 until the
    // first layout pass, so until then the scroll content is only as wide as the page span.
    var currentSizeWidth by remember {
        mutableStateOf(0f)
    }

    val scope = rememberCoroutineScope()
    // True while the post-drag snap animation runs. It mutes the in-drag page reports and keeps
    // onScrollInProgress true until the snap ends.
    var isSettlingAfterUserDrag by remember { mutableStateOf(false) }
    // Page the snap is heading to, or -1 when no snap runs. Both this and the flag above are
    // passed to flipClampedVisualOffsetX while drawing.
    var settleTargetPage by remember { mutableIntStateOf(-1) }

    // Only a value for flipExpandMaxBackRadius switches spine mode on. forwardRadius and
    // stackRevealSpacingDp are read only in that mode.
    val spineFlipMode = flipExpandMaxBackRadius != null

    // Scroll offset in pixels as a Float. The effects, the pinning offset and the flip maths all
    // read it.
    val contentOffset by remember {
        derivedStateOf { hScrollState.value.toFloat() }
    }

    // The remember keys are needed because derivedStateOf tracks only state reads, and pageCount,
    // pW and density are plain values; the scroll offset is the only state here. Progress is
    // counted in pages: 2040 px at density 2 with pW 300 gives 1020 / 300 = 3.4.
    val scrollProgressValue by remember(pageCount, pW, density) {
        derivedStateOf {
            if (pageCount > 0 && pW > 0f) {
                val dpScroll = contentOffset / density.density
                dpScroll / pW
            } else 0f
        }
    }

    // 首次进入不触发回调，因为没有真正翻页
    LaunchedEffect(contentOffset, hScrollState.isScrollInProgress, isSettlingAfterUserDrag) {
        // Runs on each offset change while a user scroll is in progress and reports the page the
        // drag would snap to, so the caller can follow along before the finger lifts. It stays
        // silent while the snap animation runs, and an idle scroll reports nothing here.
        if (pageCount > 0 && !isSettlingAfterUserDrag && hScrollState.isScrollInProgress) {
            val currentScrollDp = contentOffset / density.density
            val target = flipSnapTargetPage(currentScrollDp, pW, pageCount)
            onPageChange(target)
        }
    }

    // LaunchedEffect also runs on first composition, so the starting progress is reported once, as
    // well as every later change.
    LaunchedEffect(scrollProgressValue) {
        onScrollProgress(scrollProgressValue)
    }

    // Set while a controlled turn (intro or auto flip) drives the scroll.
    var isControlled by remember { mutableStateOf(false) }
    LaunchedEffect(controlledProgress, controlledBasePage, pageCount, pW) {
        if (pageCount > 0 && pW > 0f && controlledProgress != null) {
            // Marks the turn so that a later null progress knows it must settle the scroll.
            isControlled = true
            val clamped = controlledProgress.coerceIn(0f, 1f)
            // Progress is clamped to one page past controlledBasePage. For example, base 3,
            // progress 0.4 and pW 300 give 1020 dp, which is 2040 px at density 2. A null progress
            // ends the controlled turn (below) and leaves the scroll to the user.
            val targetDp = controlledBasePage * pW + clamped * pW
            // scrollTo jumps without animation; any smooth motion comes from the caller changing
            // controlledProgress over time.
            hScrollState.scrollTo((targetDp * density.density).toInt())
        } else if (isControlled && pageCount > 0 && pW > 0f) {
            // The scroll rests on the nearest page, which is reported as after a drag.
            val page = flipSnapTargetPage(hScrollState.value / density.density, pW, pageCount)
            // For example, page 3 with pW 300 at density 2 lands on 1800 px.
            hScrollState.scrollTo((page * pW * density.density).toInt())
            onPageChange(page)
            // Cleared last, so a null progress that arrives with no controlled turn before it
            // changes nothing.
            isControlled = false
        }
    }

    // Keyed only on isScrollInProgress, so it runs when a scroll starts, when it stops, and once
    // on first composition. On that first idle run it reports the resting page whenever there are
    // pages.
    LaunchedEffect(hScrollState.isScrollInProgress) {
        // The settling flag is folded in, so the caller sees one continuous scroll from the drag
        // through the snap.
        onScrollInProgress(hScrollState.isScrollInProgress || isSettlingAfterUserDrag)
        if (!hScrollState.isScrollInProgress && !isSettlingAfterUserDrag) {
            if (pageCount > 0 && pW > 0f) {
                val scrollPos = hScrollState.value
                val scrollPosDp = scrollPos / density.density
                val page = flipSnapTargetPage(scrollPosDp, pW, pageCount)

                val targetPageScroll = (page * pW * density.density).toInt()

                // A gap of up to 5 px counts as already on the page. At density 2 with pW 300,
                // resting at 1190 px with a snap target of page 2 gives a target of 1200 px; that
                // is 10 px away, so the snap animates. At 1197 px the page would be reported at
                // once.
                val shouldSettle = abs(hScrollState.value - targetPageScroll) > 5
                if (shouldSettle) {
                    // Set before the animation starts so the in-drag reporting effect stays quiet
                    // through every animated frame and onScrollInProgress keeps reporting true.
                    isSettlingAfterUserDrag = true
                    settleTargetPage = page
                    // The animation runs in the composable's own scope rather than inside this
                    // effect. animateScrollTo flips isScrollInProgress, which is this effect's
                    // key, and that restart would cancel a coroutine started by the effect itself.
                    scope.launch {
                        try {
                            // If a new touch interrupts the animation, animateScrollTo is
                            // cancelled and onPageChange below is skipped for this page.
                            hScrollState.animateScrollTo(
                                targetPageScroll,
                                tween(
                                    durationMillis = 350,
                                    easing = FastOutSlowInEasing,
                                ),
                            )
                            // The page is reported only after the snap animation returns.
                            onPageChange(page)
                        } finally {
                            // Cleared even when a new touch cancels the snap, so that drag snaps.
                            isSettlingAfterUserDrag = false
                            settleTargetPage = -1
                        }
                    }
                } else {
                    // Already within 5 px of the page, so it is reported without animating.
                    onPageChange(page)
                }
            }
        }
    }

    // The probe and the scroll area both fill this box, so the measured width matches the scroll
    // viewport.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Invisible probe that fills the parent and records its width in dp. The check skips
        // rewriting a width that has not changed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    val width = it.size.width / density.density
                    if (currentSizeWidth != width) {
                        currentSizeWidth = width
                    }
                },
        )

        // The scroll only owns the spacer's width. The page stack is moved back by the scroll
        // offset, so scrolling changes the flip state rather than sliding the pages.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .horizontalScroll(hScrollState),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The content is (pageCount − 1) page widths plus the viewport, so the farthest scroll
            // is exactly (pageCount − 1) × pW dp. With 5 pages and pW 300 the last page sits at
            // 1200 dp. max(0, …) keeps the width from going negative when there are no pages.
            Box(
                modifier = Modifier.width((max(0, (pageCount - 1)) * pW + currentSizeWidth).dp),
            )

            // Screen width comes from the configuration; centring uses it rather than the measured
            // width above.
            val screenWidthDp = LocalConfiguration.current.screenWidthDp

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset {
                        // Adding the scroll offset cancels the scroll's own shift of this content,
                        // so the stack stays still on screen, and the rest centres the page on the
                        // screen. With a 400 dp screen, pW 300 and density 2, that is 800 / 2 −
                        // 300 = 100 px past the scroll offset. Reading the offset inside the
                        // lambda moves the stack during placement, without recomposition.
                        val scrollX = contentOffset.toInt().toFloat()
                        val screenWidth = screenWidthDp * density.density
                        IntOffset((scrollX + screenWidth / 2 - pageSize.width / 2 * density.density).toInt(), 0)
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                // Camera distance grows with page width, 20 dp per 180 dp of page, with a floor of
                // 15 dp: pW 300 gives about 33.3 and pW 100 gives 15. It is converted to pixels
                // below because graphicsLayer takes cameraDistance in pixels.
                val cameraDp = max(pW / 180 * 20, 15f)

                Box(
                    modifier = Modifier.size(pageSize.width.dp, pageSize.height.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // With no pages only emptyView is drawn, which also keeps the range and angle
                    // helpers away from a zero page count.
                    if (pageCount == 0) {
                        emptyView()
                    } else {
                        // Drawing reads this dp offset instead of the raw scroll, and the settle
                        // flag and snap target are passed in along with it.
                        val stackVisualOffsetX = flipClampedVisualOffsetX(
                            contentOffset / density.density,
                            pW,
                            isSettlingAfterUserDrag,
                            settleTargetPage,
                        )
                        // Only the first component of flipScrollPositionX is used. It serves as
                        // the integer centre index for the range, the z order and the stack
                        // offsets.
                        val centerInt = flipScrollPositionX(
                            stackVisualOffsetX,
                            pW,
                        ).component1()
                        // Snap target of the drawn offset. The angle, scale and flip translation
                        // are computed relative to it.
                        val targetPage = flipSnapTargetPage(
                            stackVisualOffsetX,
                            pW,
                            pageCount,
                        )
                        // Back and forward reaches for the range. In spine mode the back reach is
                        // flipExpandMaxBackRadius and the forward reach is forwardRadius; outside
                        // spine mode both fall back to visiblePageRadius.
                        val expandBackBase = flipExpandMaxBackRadius ?: visiblePageRadius
                        val expandForwardBase = if (spineFlipMode) forwardRadius else visiblePageRadius
                        // Only indices in this range are composed; pages outside it are not drawn
                        // at all.
                        val renderRange = flipVisibleIndexRange(
                            centerInt,
                            pageCount,
                            visiblePageRadius,
                            expandBackBase,
                            expandForwardBase,
                            stackVisualOffsetX,
                            pW,
                            spineFlipMode,
                        )
                        for (i in renderRange) {
                            // key(i) ties each page's composition to its index, so when the range
                            // shifts a page keeps its own state instead of taking over a
                            // neighbour's slot.
                            key(i) {
                                // Y rotation in degrees. Its magnitude decides below whether the
                                // front or the back of the sheet is shown and how dark the shade
                                // is.
                                val angle = if (spineFlipMode) {
                                    spineFlipDegreeForIndex(
                                        i,
                                        targetPage,
                                        stackVisualOffsetX,
                                        pW,
                                        true,
                                        flipMaxFixDegree,
                                    )
                                } else {
                                    flipDegreeForIndex(
                                        i,
                                        targetPage,
                                        stackVisualOffsetX,
                                        pW,
                                        flipMaxFixDegree,
                                    )
                                }
                                // Drawing order, based on the centre index rather than the snap
                                // target. It is applied with zIndex after the graphics layer.
                                val flipZIndex = flipPageZIndex(
                                    i,
                                    centerInt,
                                    stackVisualOffsetX,
                                    pW,
                                    spineFlipMode,
                                )
                                val flipScale = flipScaleForIndex(
                                    i,
                                    targetPage,
                                    stackVisualOffsetX,
                                    pW,
                                )
                                // In spine mode the sheet gets two stacking shifts: one from
                                // spineReadStackTranslationX with the back reach, and one from
                                // spineAheadStackTranslationX with the forward reach and
                                // pageCount. Outside spine mode both are 0, so the sheet gets only
                                // the flip translation.
                                val stackRevealTransX = if (spineFlipMode) {
                                    spineReadStackTranslationX(
                                        i,
                                        centerInt,
                                        stackVisualOffsetX,
                                        pW,
                                        stackRevealSpacingDp,
                                        visiblePageRadius,
                                        expandBackBase,
                                        true,
                                    )
                                } else {
                                    0f
                                }
                                val aheadStackTransX = if (spineFlipMode) {
                                    spineAheadStackTranslationX(
                                        i,
                                        centerInt,
                                        stackVisualOffsetX,
                                        pW,
                                        stackRevealSpacingDp,
                                        pageCount,
                                        expandForwardBase,
                                        true,
                                    )
                                } else {
                                    0f
                                }
                                val combinedStackTransX = stackRevealTransX + aheadStackTransX
                                // Each stack shift has its own scale factor, and the two are
                                // multiplied. Outside spine mode the factor is 1, so combinedScale
                                // is just flipScale.
                                val stackRevealScale = if (spineFlipMode) {
                                    spineReadStackScale(
                                        i,
                                        centerInt,
                                        stackRevealTransX,
                                        stackRevealSpacingDp,
                                        true,
                                    ) * spineAheadStackScale(
                                        i,
                                        centerInt,
                                        aheadStackTransX,
                                        stackRevealSpacingDp,
                                        true,
                                    )
                                } else {
                                    1f
                                }
                                val combinedScale = flipScale * stackRevealScale
                                // True outside spine mode. In spine mode the shade is drawn only
                                // where spineFlipShadeEnabled allows it for this index.
                                val spineFlipShadeVisible = !(spineFlipMode &&
                                    !spineFlipShadeEnabled(
                                        i,
                                        centerInt,
                                        true,
                                    ))
                                // Total shift in dp: the stacking shifts plus the flip
                                // translation, which is computed with half the page width. The
                                // layer converts it to pixels.
                                val transX = combinedStackTransX +
                                    flipTranslationXForIndex(i, targetPage, stackVisualOffsetX, pW, pageSize.width / 2)

                                Box(
                                    modifier = Modifier
                                        .width(pW.dp)
                                        .fillMaxHeight()
                                        .graphicsLayer {
                                            // Everything drawn after this layer, including the
                                            // border and the shade, is rotated, scaled and shifted
                                            // with it; flipTransformOriginLeft is the pivot.
                                            this.rotationY = angle
                                            this.cameraDistance = cameraDp * density.density
                                            this.transformOrigin = flipTransformOriginLeft
                                            this.scaleX = combinedScale
                                            this.scaleY = combinedScale
                                            this.translationX = transX * density.density
                                            this.alpha = 1f
                                        }
                                        .zIndex(flipZIndex)
                                        // In spine mode each sheet is outlined in the edge colour,
                                        // inside the layer so the outline turns with the page.
                                        .then(
                                            if (spineFlipMode) {
                                                Modifier.border(
                                                    1.dp,
                                                    edgeColor,
                                                    PaperShapes.pageEnd,
                                                )
                                            } else {
                                                Modifier
                                            },
                                        )
                                        // A tap that the page content does not take reports the page.
                                        .pointerInput(i, onClick) { detectTapGestures { onClick(i) } },
                                ) {
                                    // 依據旋轉角度絕對值計算背面顯示狀態與陰影深淺
                                    val isBack = (angle > 90 || angle < -90)
                                    // Shade strength, at most 0.2 alpha. On the back it grows 0.2
                                    // for each 90 degrees that |angle| lies from flipMaxFixDegree,
                                    // so with flipMaxFixDegree 180 an angle of 135 gives 45 / 90 ×
                                    // 0.2 = 0.1. On the front it stays zero until |angle| passes
                                    // flipWholeDegree − flipMaxFixDegree, then grows the same way.
                                    val shadowIntensity = if (isBack) {
                                        (abs(abs(angle) - flipMaxFixDegree) / 90f).coerceIn(0f, 1f) * 0.2f
                                    } else {
                                        ((abs(angle) - (flipWholeDegree - flipMaxFixDegree)) / 90f).coerceIn(0f, 1f) * 0.2f
                                    }
                                    // Past 90 degrees either way, backView replaces frontView. The
                                    // shade overlay is the same in both branches.
                                    if (isBack) {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            backView(i)
                                            if (spineFlipShadeVisible) {
                                                // Both gradient stops are the same colour, so the
                                                // shade is a flat black wash. It is clipped with
                                                // rounded corners only on the end side and stays
                                                // square along the start edge.
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxSize()
                                                        .clip(
                                                            shape = RoundedCornerShape(
                                                                topStart = 0.dp,
                                                                topEnd = 16.dp,
                                                                bottomEnd = 16.dp,
                                                                bottomStart = 0.dp,
                                                            ),
                                                        )
                                                        .background(
                                                            brush =
                                                                Brush.horizontalGradient(
                                                                    listOf(
                                                                        Color.Black.copy(alpha = shadowIntensity),
                                                                        Color.Black.copy(alpha = shadowIntensity),
                                                                    ),
                                                                ),
                                                        ),
                                                )
                                            }
                                        }
                                    } else {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            frontView(i)
                                            if (spineFlipShadeVisible) {
                                                // Same flat shade as on the back, drawn over
                                                // frontView with the strength computed above.
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxSize()
                                                        .clip(
                                                            shape = RoundedCornerShape(
                                                                topStart = 0.dp,
                                                                topEnd = 16.dp,
                                                                bottomEnd = 16.dp,
                                                                bottomStart = 0.dp,
                                                            ),
                                                        )
                                                        .background(
                                                            brush =
                                                                Brush.horizontalGradient(
                                                                    listOf(
                                                                        Color.Black.copy(alpha = shadowIntensity),
                                                                        Color.Black.copy(alpha = shadowIntensity),
                                                                    ),
                                                                ),
                                                        ),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The spine the sheets turn about, drawn over them in the spine colour; it moves
                        // with the flip translation the sheets share, so it stays at their edge once open.
                        if (spineFlipMode) {
                            // The spine line is 3 dp wide and shifted left by 1.5 dp, half its
                            // width, so it is centred on index 0's flip translation. zIndex 11
                            // sets its place among the sheets' z values.
                            Box(
                                modifier = Modifier
                                    .offset(x = (flipTranslationXForIndex(0, targetPage, stackVisualOffsetX, pW, pageSize.width / 2) - 1.5f).dp)
                                    .width(3.dp)
                                    .fillMaxHeight()
                                    .zIndex(11f)
                                    .background(spineColor),
                            )
                        }
                    }
                }
            }
        }
    }
}
