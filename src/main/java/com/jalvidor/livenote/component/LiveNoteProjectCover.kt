/*
 * Renders a horizontally paged carousel of project covers and its page indicator.
 * LiveNoteProjectCarousel reads screen size from the current configuration and asks
 * ProjectCoverLayout for cover width, side padding and maximum cover height. For each page it
 * works out a signed distance from the settled page and turns it into a scale, then hands both to
 * LiveNoteProjectCard. The card calls resolveLiveNoteProjectCardLayout to split its height between
 * a cover slot and a fixed label block. LiveNoteCoverFace then draws the cover with
 * spring-animated scale, Y rotation and alpha, plus an overflow menu that routes to the caller's
 * callbacks by project id.
 */
package com.jalvidor.livenote.component

import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.ui.theme.PaperShapes
import com.jalvidor.livenote.ui.theme.paperColors
import kotlin.math.abs

/**
 * Draws one pill per page. The pill at currentPage springs to 24dp wide at full alpha, and every
 * other pill springs to 8dp wide at 0.3 alpha; if currentPage is outside 0 until pageCount, no
 * pill is highlighted.
 */
@Composable
fun CarouselPageIndicator(
    pageCount: Int,
    currentPage: Int,
    modifier: Modifier = Modifier,
) {
    // With zero or one page there is nothing to switch between, so nothing is drawn and no space
    // is taken.
    if (pageCount <= 1) return
    val palette = paperColors()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(pageCount) { index ->
            val isSelected = index == currentPage
            val width by animateFloatAsState(
                targetValue = if (isSelected) 24f else 8f,
                animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
                label = "indicator_width",
            )
            // Both springs have a damping ratio below 1, so they can overshoot their targets; this
            // is why alpha is clamped to 0..1 where it is applied below.
            val alpha by animateFloatAsState(
                targetValue = if (isSelected) 1f else 0.3f,
                animationSpec = spring(dampingRatio = 0.8f, stiffness = 500f),
                label = "indicator_alpha",
            )
            Box(
                modifier = Modifier
                    .size(width = width.dp, height = 8.dp)
                    .background(
                        color = palette.accent.copy(alpha = alpha.coerceIn(0f, 1f)),
                        shape = RoundedCornerShape(4.dp),
                    ),
            )
        }
    }
}

/**
 * Shows a centred placeholder text when the list is empty; otherwise shows a pager with one
 * LiveNoteProjectCard per model, each callback receiving that model's id.
 */
@Composable
fun LiveNoteProjectCarousel(
    liveNoteModels: List<LiveNoteModel>,
    pagerState: PagerState,
    onOpenProject: (String) -> Unit,
    onDelete: (String) -> Unit,
    onEditCoverAndTitle: (String) -> Unit,
    onExportPdf: (String) -> Unit = {},
    onExportNote: (String) -> Unit = {},
    shouldScrollToNewProject: Boolean = false,
    coverItemModifier: (String) -> Modifier = { Modifier },
) {
    // This early return comes before the LaunchedEffect and the pager, so an empty list never
    // scrolls or reads pagerState.
    if (liveNoteModels.isEmpty()) {
        val palette = paperColors()
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.no_projects),
                style = MaterialTheme.typography.bodyLarge,
                color = palette.textSecondary,
            )
        }
        return
    }

    // Keyed on the flag, so the effect only reruns when the flag's value changes. A caller that
    // leaves it true gets one scroll to page 0 and no more until it passes false and then true
    // again.
    LaunchedEffect(shouldScrollToNewProject) {
        if (shouldScrollToNewProject && liveNoteModels.isNotEmpty()) {
            pagerState.animateScrollToPage(0)
        }
    }

    // All sizes come from the current configuration in dp, so a rotation or window resize
    // recomposes with new widths, padding and the landscape flag.
    val carouselConfig = LocalConfiguration.current
    val carouselLandscape = carouselConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
    val carouselCoverWidth = ProjectCoverLayout.carouselCoverWidthDp(
        carouselConfig.screenWidthDp,
        carouselConfig.screenHeightDp,
    ).dp
    val carouselHorizontalPadding = ProjectCoverLayout.carouselSidePaddingDp(
        carouselConfig.screenWidthDp,
        carouselConfig.screenHeightDp,
    ).dp
    // This cap covers the whole card, cover plus labels; the card layout subtracts the label block
    // from it before fitting the cover.
    val carouselMaxCoverHeight = ProjectCoverLayout.carouselMaxCoverHeightDp(
        screenHeightDp = carouselConfig.screenHeightDp,
        isLandscape = carouselLandscape,
        screenWidthDp = carouselConfig.screenWidthDp,
    ).dp

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Horizontal content padding shrinks each page below the pager width, so parts of the
        // neighbouring pages can show at the sides.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = carouselHorizontalPadding),
            pageSpacing = ProjectCoverLayout.CAROUSEL_PAGE_SPACING_DP.dp,
        ) { page ->
            val model = liveNoteModels[page]
            // Signed distance of this page from the scroll position, in pages. For example, with
            // currentPage 2 and fraction 0.3, page 3 gets 3 - 2 - 0.3 = 0.7 and page 2 gets -0.3.
            val pageOffset =
                (page - pagerState.currentPage) - pagerState.currentPageOffsetFraction
            val normalizedOffset = pageOffset.coerceIn(-1f, 1f)
            // Scale rises linearly from 0.85 at half a page away to 1.05 at the centre. An offset
            // of 0.25 gives 0.85 + 0.2 * (1 - 0.5) = 0.95, and any offset of 0.5 or more stays at
            // 0.85.
            val pageScale = if (abs(normalizedOffset) < 0.5f) {
                0.85f + (0.2f * (1f - abs(normalizedOffset) / 0.5f))
            } else {
                0.85f
            }
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // fixedCardHeight is null, so each card is as tall as its cover's aspect ratio
                // needs, up to the carousel cap. In landscape the narrower cover edge padding is
                // used.
                LiveNoteProjectCard(
                    liveNoteModel = model,
                    onClick = { onOpenProject(model.id) },
                    onDelete = { onDelete(model.id) },
                    onEditCoverAndTitle = { onEditCoverAndTitle(model.id) },
                    onExportPdf = { onExportPdf(model.id) },
                    onExportNote = { onExportNote(model.id) },
                    zoomList = false,
                    scale = pageScale,
                    pageOffset = normalizedOffset,
                    coverWidth = carouselCoverWidth,
                    fixedCardHeight = null,
                    maxCoverHeight = carouselMaxCoverHeight,
                    compactCoverEdge = carouselLandscape,
                    modifier = coverItemModifier(model.id),
                )
            }
        }
    }
}

/**
 * Works in two modes. With a fixed height, the card is coverWidth wide and the cover slot is that
 * height minus the label block, ignoring the project's ratio and any cap. Without one, the slot
 * height follows coverWidth divided by the ratio and is shrunk to fit the cap. Example: coverWidth
 * 200dp at ratio 0.75 gives 266.7dp; if the cap minus the label block is 220dp, the slot becomes
 * 220dp and the width 165dp.
 */
internal fun resolveLiveNoteProjectCardLayout(
    project: LiveNoteModel,
    coverWidth: Dp,
    fixedCardHeight: Dp? = 270.dp,
    maxCoverHeight: Dp? = null,
    compactCoverEdge: Boolean = false,
): LiveNoteProjectCardLayout {
    // Compact mode trims the end and bottom gap around the cover by 2dp each.
    val coverEdgeEnd = if (compactCoverEdge) 6.dp else 8.dp
    val coverEdgeBottom = if (compactCoverEdge) 4.dp else 6.dp
    val labelBlockHeight = ProjectCardLabelMetrics.blockHeight

    if (fixedCardHeight != null) {
        return LiveNoteProjectCardLayout(
            cardWidth = coverWidth,
            fixedCardHeight = fixedCardHeight,
            coverSlotHeight = fixedCardHeight - labelBlockHeight,
            coverEdgeEnd = coverEdgeEnd,
            coverEdgeBottom = coverEdgeBottom,
        )
    }

    // showRadio acts as width divided by height. The 0.1 floor keeps a zero or negative value from
    // dividing by zero; such a project gets a cover ten times taller than wide.
    val ratio = project.showRadio.coerceAtLeast(0.1f)
    val naturalCoverHeight = coverWidth / ratio
    // A null cap means no limit. A cap no larger than the label block gives a non-positive slot,
    // which the check below also treats as no limit.
    val maxSlotHeight = maxCoverHeight?.minus(labelBlockHeight)
    val cardWidth: Dp
    val coverSlotHeight: Dp
    // Covers taller than the available slot shrink to fit it, keeping their aspect ratio.
    if (maxSlotHeight != null && maxSlotHeight > 0.dp && naturalCoverHeight > maxSlotHeight) {
        coverSlotHeight = maxSlotHeight
        cardWidth = coverSlotHeight * ratio
    } else {
        coverSlotHeight = naturalCoverHeight
        cardWidth = coverWidth
    }

    return LiveNoteProjectCardLayout(
        cardWidth = cardWidth,
        fixedCardHeight = null,
        coverSlotHeight = coverSlotHeight,
        coverEdgeEnd = coverEdgeEnd,
        coverEdgeBottom = coverEdgeBottom,
    )
}

/** 卡片从容器顶边至封面顶线的距离，与底边对称（布局中心即内容中心）。 */
internal fun carouselContentTopY(
    containerHeight: Dp,
    cardHeight: Dp,
): Dp = ((containerHeight - cardHeight) / 2).coerceAtLeast(0.dp)

/**
 * Lays out one project as a column: a cover slot sized by resolveLiveNoteProjectCardLayout, then a
 * fixed-height label block. Scale and page offset are smoothed by springs before they reach the
 * cover face.
 */
@Composable
fun LiveNoteProjectCard(
    liveNoteModel: LiveNoteModel,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onEditCoverAndTitle: () -> Unit,
    onExportPdf: () -> Unit = {},
    onExportNote: () -> Unit = {},
    zoomList: Boolean = false,
    scale: Float = 1f,
    pageOffset: Float = 0f, // -1..1，供绕 Y 轴自转
    coverWidth: Dp = 200.dp,
    fixedCardHeight: Dp? = 270.dp,
    maxCoverHeight: Dp? = null,
    compactCoverEdge: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // zoomList only shrinks cards that have a fixed height, to 80% of their width and height. In
    // the aspect-ratio mode it has no effect, and maxCoverHeight is never scaled.
    val cardScale = when {
        fixedCardHeight != null && zoomList -> 0.8f
        else -> 1f
    }

    val layout = resolveLiveNoteProjectCardLayout(
        project = liveNoteModel,
        coverWidth = coverWidth * cardScale,
        fixedCardHeight = fixedCardHeight?.times(cardScale),
        maxCoverHeight = maxCoverHeight,
        compactCoverEdge = compactCoverEdge,
    )
    // Uses the same 0.1 floor as the layout resolver, so the aspect-ratio box below matches the
    // slot the resolver sized.
    val ratio = liveNoteModel.showRadio.coerceAtLeast(0.1f)
    // The low damping ratio makes the scale bounce slightly as it settles. The raw scale, not this
    // animated value, is passed as alphaScale, so alpha changes right away while the size springs.
    val animatedScale = animateFloatAsState(
        targetValue = scale,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 300f),
        label = "cover_scale",
    ).value
    // Page offset maps to at most 14 degrees of Y rotation either way; for example, an offset of
    // 0.5 targets 7 degrees.
    val rotationY = animateFloatAsState(
        targetValue = (pageOffset.coerceIn(-1f, 1f) * 14f),
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 280f),
        label = "cover_rotation_y",
    ).value

    // With a fixed height, the column is pinned to that height and its content sits at the bottom.
    // Otherwise it wraps the slot height plus the label block.
    Column(
        modifier = modifier
            .width(layout.cardWidth)
            .then(
                if (layout.fixedCardHeight != null) {
                    Modifier.height(layout.fixedCardHeight)
                } else {
                    Modifier
                },
            ),
        verticalArrangement = if (layout.fixedCardHeight != null) {
            Arrangement.Bottom
        } else {
            Arrangement.Top
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In fixed mode the slot takes whatever height the label block leaves through weight.
        // Otherwise it uses the computed slot height. The end and bottom padding set the gap that
        // compactCoverEdge narrows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (layout.fixedCardHeight != null) {
                        Modifier.weight(1f)
                    } else {
                        Modifier.height(layout.coverSlotHeight)
                    },
                )
                .padding(end = layout.coverEdgeEnd, bottom = layout.coverEdgeBottom),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The cover keeps its own aspect ratio inside the slot and sits at the slot's bottom
            // centre. This matters in fixed mode, where the slot's shape ignores the ratio.
            Box(
                modifier = Modifier.aspectRatio(ratio),
                contentAlignment = Alignment.TopStart,
            ) {
                LiveNoteCoverFace(
                    liveNoteModel = liveNoteModel,
                    modifier = Modifier.fillMaxSize(),
                    scale = animatedScale,
                    rotationY = rotationY,
                    alphaScale = scale,
                    onClick = onClick,
                    onEditCoverAndTitle = onEditCoverAndTitle,
                    onDelete = onDelete,
                    onExportPdf = onExportPdf,
                    onExportNote = onExportNote,
                )
            }
        }
        // This height must match the one resolveLiveNoteProjectCardLayout subtracts, or the card
        // would be taller than the height computed for it.
        LiveNoteProjectCardLabels(
            liveNoteModel = liveNoteModel,
            modifier = Modifier
                .fillMaxWidth()
                .height(ProjectCardLabelMetrics.blockHeight)
        )
    }
}

/**
 * Stacks the project name and its page count, each centred in a fixed-height line with a fixed
 * spacer above it, all taken from ProjectCardLabelMetrics, so long names cut off with an ellipsis
 * instead of changing the block's height.
 */
@Composable
fun LiveNoteProjectCardLabels(
    liveNoteModel: LiveNoteModel,
    modifier: Modifier = Modifier,
) {
    val palette = paperColors()
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(ProjectCardLabelMetrics.titleSpacer))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(ProjectCardLabelMetrics.titleLineHeight),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = liveNoteModel.name,
                style = MaterialTheme.typography.bodySmall,
                color = palette.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Spacer(Modifier.height(ProjectCardLabelMetrics.pageSpacer))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(ProjectCardLabelMetrics.pageLineHeight),
            contentAlignment = Alignment.Center,
        ) {
            // The page count is the number of entries in photoFiles.
            Text(
                text = "${liveNoteModel.photoFiles.size} 页",
                style = MaterialTheme.typography.labelSmall,
                color = palette.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * Draws a project's cover with scale and Y rotation applied as a drawing transform, plus a
 * shadowed, clipped face. When interactive, the face opens the project on click and a top-end
 * button opens a menu of four actions. Otherwise no click handler is set and a look-alike menu
 * badge is drawn instead.
 */
@Composable
fun LiveNoteCoverFace(
    liveNoteModel: LiveNoteModel,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    rotationY: Float = 0f,
    alphaScale: Float = 1f,
    interactive: Boolean = true,
    onClick: () -> Unit = {},
    onEditCoverAndTitle: () -> Unit = {},
    onDelete: () -> Unit = {},
    onExportPdf: () -> Unit = {},
    onExportNote: () -> Unit = {},
) {
    val density = LocalDensity.current
    val coverShape = PaperShapes.pageEnd
    // Menu visibility is remembered per composed face and is cleared on dismiss and before any
    // menu action runs.
    var showMenu by remember { mutableStateOf(false) }

    // graphicsLayer changes only drawing, not layout, so a scaled or rotated cover does not push
    // its neighbours. With clipping off, a cover grown past 1.0 can draw outside its bounds.
    // Camera distance is multiplied by density so the perspective looks the same across screen
    // densities. The alpha afterwards is 0.75 + 0.25 * alphaScale, so a scale of 0.85 gives 0.9625
    // and 1.0 gives full opacity.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.rotationY = rotationY
                // 缩放与自转的锚点位于封面水平中心、略低于垂直中心处。
                transformOrigin = TransformOrigin(0.5f, 0.72f)
                clip = false
                cameraDistance = 10f * density.density
            }
            .alpha(0.75f + 0.25f * alphaScale),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 8dp inset leaves room inside the bounds for the shadow. The shadow is applied before
        // the clip, so the clip does not cut it off.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp)
                .shadow(elevation = 5.dp, shape = coverShape)
                .clip(coverShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The click target covers the whole face beneath the menu button, and the button
            // handles its own taps.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (interactive) Modifier.clickable(onClick = onClick) else Modifier
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                CoverView(liveNoteModel, modifier = Modifier.fillMaxSize())
                // The DropdownMenu is declared inside this top-end box, so it opens anchored to
                // the button's corner.
                Box(modifier = Modifier.align(Alignment.TopEnd)) {
                    if (interactive) {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false },
                        ) {
                            // Each item closes the menu before calling its callback, so the menu
                            // is already closed if the callback navigates away or removes the
                            // project.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.edit_cover_title)) },
                                onClick = {
                                    showMenu = false
                                    onEditCoverAndTitle()
                                },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.Edit,
                                        contentDescription = stringResource(R.string.edit_cover_title),
                                    )
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.export_pdf)) },
                                onClick = {
                                    showMenu = false
                                    onExportPdf()
                                },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.PictureAsPdf,
                                        contentDescription = stringResource(R.string.export_pdf),
                                    )
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.export_long_note)) },
                                onClick = {
                                    showMenu = false
                                    onExportNote()
                                },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.Share,
                                        contentDescription = stringResource(R.string.export_long_note),
                                    )
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.delete)) },
                                onClick = {
                                    showMenu = false
                                    onDelete()
                                },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.Delete,
                                        contentDescription = stringResource(R.string.delete),
                                    )
                                },
                            )
                        }
                    } else {
                        // Non-interactive faces show a 48dp area with a dark 24dp circle and a
                        // white icon in the same corner, with no click handler attached.
                        Box(
                            modifier = Modifier.size(48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.5f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.MoreVert,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
