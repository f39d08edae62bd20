/*
 * Shows a bottom sheet listing the bundled PDF templates, each with a row of page thumbnails.
 * Every TemplateItem copies its PDF from assets into the cache through getAssetPdfUri, opens the
 * copy with PdfRenderer, stores the page count and tenth-scale bitmaps in Compose state, and
 * recycles those bitmaps when the item leaves composition. Tapping a row's button passes the
 * template name to onSelectTemplate and then closes the sheet through onDismiss.
 */
package com.jalvidor.livenote.component

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.FixedPanelTheme

/**
 * 模板选择面板
 *
 * @param visible 是否显示面板
 * @param onDismiss 关闭面板回调
 * @param onSelectTemplate 选择模板回调
 */
@Composable
fun TemplatePicker(
    visible: Boolean,
    onDismiss: () -> Unit,
    onSelectTemplate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Names carry no extension: getAssetPdfUri appends ".pdf", while the bare name is what the
    // title shows and onSelectTemplate receives.
    val templateFileNames = remember {
        listOf("MonthlyPlog-White", "MonthlyPlog-Black", "MonthlyPlog-Gray", "MonthlyPlog-Paper", "WeeklyPlog")
    }
    // The sheet opens straight to full height, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The sheet is composed only while visible is true, but its state is remembered above this
    // check, so it persists across openings.
    if (visible) {
        // A transparent container with an empty drag handle and zero insets leaves all drawing to
        // the inner Box, which supplies the rounded grey card and its own system-bar padding.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = Color.Transparent,
            // 不显示默认拖动条
            dragHandle = {},
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
            modifier = modifier.padding(horizontal = 10.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .systemBarsPadding()
                    .padding(bottom = 16.dp)
                    .background(Color(0xFFF5F5F5), RoundedCornerShape(16.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                FixedPanelTheme {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // onSelect reports the choice before requesting dismissal, so the caller
                        // already has the name when the sheet starts closing.
                        items(templateFileNames) { templateName ->
                            TemplateItem(
                                pdfFileName = templateName,
                                context = context,
                                onSelect = {
                                    onSelectTemplate(templateName)
                                    onDismiss()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TemplateItem(
    pdfFileName: String,
    context: Context,
    onSelect: () -> Unit
) {
    // Per-item state: while previews stays empty, a positive pageCount picks the page-count text
    // over the spinner.
    var pageCount by remember { mutableStateOf(0) }
    var previews by remember { mutableStateOf<List<Bitmap?>>(emptyList()) }

    // 获取PDF信息并生成预览
    LaunchedEffect(pdfFileName) {
        // If the asset cannot be copied, nothing is loaded and the item keeps showing the spinner.
        val assetUri = getAssetPdfUri(context, pdfFileName) ?: return@LaunchedEffect
        try {
            context.contentResolver.openFileDescriptor(assetUri, "r")?.let { pfd ->
                val renderer = PdfRenderer(pfd)
                // For a zero-page document, previews becomes an empty list and pageCount stays 0,
                // so the spinner remains.
                pageCount = renderer.pageCount

                // 生成预览
                previews = List(pageCount) { pageIndex ->
                    try {
                        // use closes each page before the next openPage, because PdfRenderer
                        // allows only one open page at a time.
                        renderer.openPage(pageIndex).use { page ->
                            // 创建预览图并渲染内容
                            Bitmap.createBitmap(
                                (page.width * 0.1f).toInt(),
                                (page.height * 0.1f).toInt(),
                                Bitmap.Config.ARGB_8888
                            ).apply {
                                // With no clip and no transform, the page is scaled to fill the
                                // whole bitmap.
                                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }

                // The bitmaps are independent of the renderer, so they stay usable after it and
                // the descriptor are closed.
                renderer.close()
                pfd.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 释放预览资源
    DisposableEffect(pdfFileName) {
        // previews is read when disposal happens, so the bitmaps recycled are the ones loaded at
        // that moment, not an earlier empty list.
        onDispose {
            previews.forEach { bitmap ->
                try {
                    // Null entries from failed pages are skipped by the safe call.
                    bitmap?.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(vertical = 6.dp)
            .padding(horizontal = 12.dp)
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 标题
                Text(
                    text = pdfFileName,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF2C3E50)
                )
                // 选择按钮
                TextButton(
                    modifier = Modifier.height(20.dp),
                    onClick = onSelect,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    TemplateUseButtonText()
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 预览或加载状态
            if (previews.isNotEmpty()) {
                val density = LocalDensity.current
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The index is ignored. Items are laid out in page order.
                    itemsIndexed(previews) { _, preview ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(0xFFF5F5F5))
                                .padding(1.dp)
                        ) {
                            // A failed page leaves only the small padded grey box, which keeps its
                            // slot in the row.
                            preview?.let {
                                // The 100 dp height matches the placeholder's height, so the card
                                // keeps the same height when thumbnails replace it.
                                Image(
                                    bitmap = it.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(with(density) { 100f.dp })
                                        .padding(horizontal = 2.dp)
                                )
                            }
                        }
                    }
                }
            } else {
                // 加载状态
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFFF0F0F0)),
                    contentAlignment = Alignment.Center
                ) {
                    // The page-count text appears only when pages were counted but previews is
                    // still empty.
                    if (pageCount > 0) {
                        Text(
                            text = stringResource(R.string.template_page_count, pageCount),
                            color = Color(0xFF999999),
                            fontSize = 12.sp
                        )
                    } else {
                        // The spinner also stays up for good when loading failed or found no
                        // pages, because nothing then changes either state value.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
        }
    }
}

/**
 * 从assets获取PDF Uri（用于预览）
 */
private fun getAssetPdfUri(context: Context, templateFileName: String): Uri? {
    return try {
        // A missing asset throws here, and the catch below turns that into a null result.
        val inputStream = context.assets.open("$templateFileName.pdf")
        // Copies go into a "templates" subfolder of the app cache, created on first use.
        val cacheDir = File(context.cacheDir, "templates")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // The file is named after the template, so each call overwrites the earlier copy instead
        // of adding a new file.
        val tempFile = File(cacheDir, "$templateFileName.pdf")
        // The outer use closes the asset stream and the inner use closes the file stream, even if
        // copyTo throws.
        inputStream.use {
            FileOutputStream(tempFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        // A file-scheme Uri, which contentResolver.openFileDescriptor in TemplateItem can open for
        // reading.
        Uri.fromFile(tempFile)
    } catch (e: Exception) {
        // Any failure, whether a missing asset or a write error, is logged and reported to the
        // caller only as null.
        e.printStackTrace()
        null
    }
}
