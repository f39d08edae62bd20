/*
 * Shows a list of LiveNoteModel projects as a horizontally swipeable carousel of cards, or a
 * centered placeholder text when the list is empty. HorizontalProjectView owns the pager state and
 * works out a scale for each page from its distance to the current page. It passes that scale,
 * plus callbacks bound to the model's id, to HorizontalProjectCard. The card combines the scale
 * with a press animation and also derives its shadow depth and opacity from it. A row of indicator
 * pills below the pager follows the current page whenever there is more than one project.
 */
package com.jalvidor.livenote.component

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.data.LiveNoteModel
import kotlin.math.abs

@Composable
fun HorizontalProjectView(
    liveNoteModels: List<LiveNoteModel>,
    onOpenProject: (String) -> Unit,
    onDelete: (String) -> Unit,
    onManagePhotos: (String) -> Unit,
    onExportPdf: (String) -> Unit = {},
    shouldScrollToNewProject: Boolean = false
) {
    // With no projects, only the placeholder is composed, and the function returns before any
    // pager state or effect is created.
    if (liveNoteModels.isEmpty()) {
        // 空状态
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无项目",
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White
            )
        }
        return
    }

    val pagerState = rememberPagerState(
        pageCount = { liveNoteModels.size }
    )

    // 当需要滚动到新项目时，滚动到索引0
    LaunchedEffect(shouldScrollToNewProject) {
        // The effect is keyed on the flag, so the scroll runs once each time the flag becomes
        // true; it does not repeat while the flag stays true.
        if (shouldScrollToNewProject && liveNoteModels.isNotEmpty()) {
            pagerState.animateScrollToPage(0)
        }
    }

    val showChapterTitles = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 80.dp),
            pageSpacing = 40.dp
        ) { page ->
            val liveNoteModel = liveNoteModels[page]
            // currentPage is a single page index, so during a swipe exactly one page is marked
            // current.
            val isCurrentPage = pagerState.currentPage == page

            // This is the signed page distance plus the drag fraction; for example, page 2 with
            // current page 1 and fraction 0.3 gives 1.3, which the clamp below cuts to 1.
            val offset = (page - pagerState.currentPage) + pagerState.currentPageOffsetFraction
            
            // 确保 offset 在合理范围内，避免极值
            val clampedOffset = offset.coerceIn(-1f, 1f)
            
            // 越靠近中心放大越多（最大1.2），远离中心的页面保持0.9
            val scaleFactor = if (abs(clampedOffset) < 0.5f) {
                // Within half a page, the scale falls linearly from 1.2 at offset 0 to 0.9 at
                // offset ±0.5; an offset of 0.2 gives 0.9 + 0.3 × (1 − 0.4) = 1.08.
                0.9f + (0.3f * (1f - abs(clampedOffset) / 0.5f))
            } else {
                0.9f // 相邻页面使用固定的缩放值
            }

            Log.d("Zoom)", "page:  $page" + "Scale: " + scaleFactor)
            // Each callback closes over this page's model id, so the card itself calls them
            // without arguments.
            HorizontalProjectCard(
                liveNoteModel = liveNoteModel,
                onClick = { onOpenProject(liveNoteModel.id) },
                onDelete = { onDelete(liveNoteModel.id) },
                onManagePhotos = { onManagePhotos(liveNoteModel.id) },
                onExportPdf = { onExportPdf(liveNoteModel.id) },
                isCurrentPage = isCurrentPage,
                scale = scaleFactor
            )
        }

        // 页面指示器
        if (liveNoteModels.size > 1) {
            // The row is aligned to the bottom of the enclosing box, so it is drawn over the pager
            // rather than below it.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // There is one pill per project: the current page's pill is 24dp wide in the
                // primary color, and every other pill is an 8dp dot in onSurface at 30% alpha.
                repeat(liveNoteModels.size) { index ->
                    Box(
                        modifier = Modifier
                            .size(
                                width = if (pagerState.currentPage == index) 24.dp else 8.dp,
                                height = 8.dp
                            )
                            .background(
                                color = if (pagerState.currentPage == index)
                                    MaterialTheme.colorScheme.primary
                                else
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                                shape = RoundedCornerShape(4.dp)
                            )
                    )
                }
            }
        }
    }
}

@Composable
fun HorizontalProjectCard(
    liveNoteModel: LiveNoteModel,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onManagePhotos: () -> Unit,
    onExportPdf: () -> Unit = {},
    isCurrentPage: Boolean = false,
    scale: Float = 1f
) {
    val showChapterTitles = remember { mutableStateOf(false) }
    
    // 按压动画效果
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The target multiplies the page scale by 0.95 while pressed, for example 1.2 × 0.95 = 1.14.
    // Because the target includes the scale, swipe-driven scale changes are also smoothed over
    // 150ms.
    val pressScale by animateFloatAsState(
        targetValue = scale * (if (isPressed) 0.95f else 1f),
        animationSpec = tween(durationMillis = 150),
        label = "scale"
    )

    // The scale modifier only changes drawing, so each card still takes its fixed 180×260dp slot
    // in the pager.
    Column(
        modifier = Modifier
            .width(180.dp)
            .height(260.dp)
            .scale(pressScale), // 结合缩放和按压效果
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 实物图片容器
        Box(
            modifier = Modifier
                .weight(1f)
                .shadow(
                    elevation = (12.dp * scale),
                    shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp), // 仅右上和右下圆角
                    spotColor = if (isCurrentPage) Color(0x1A000000) else Color(0x0A000000)
                )
                .aspectRatio(liveNoteModel.showRadio)
                .clip(RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)) // 仅右上和右下圆角
                .alpha(0.7f + (0.3f * scale)) // 基于缩放的透明度
        ) {
            // The surrounding box fills the height left above the two texts, keeps the model's
            // showRadio aspect ratio, and ties shadow and opacity to the page scale; at scale 0.9,
            // elevation is 10.8dp and alpha is 0.97. onManagePhotos is forwarded as
            // HardCoverView's onManageChapters.
            HardCoverView(
                liveNoteModel = liveNoteModel,
                modifier = Modifier.fillMaxSize(),
                onClick = onClick,
                onManageChapters = onManagePhotos,
                onDelete = onDelete,
                onExportPdf = onExportPdf,
            )
        }
        // The spacer keeps a 12dp gap between the cover and the name and count text beneath it.
        Spacer(modifier = Modifier.height(12.dp))
        // 项目信息区域
        Text(
            text = liveNoteModel.name,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        // The count shown is the number of entries in photoFiles.
        Text(
            text = "${liveNoteModel.photoFiles.size} 页",
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = 0.8f),
            modifier = Modifier.padding(horizontal = 4.dp)
        )


    }
}
