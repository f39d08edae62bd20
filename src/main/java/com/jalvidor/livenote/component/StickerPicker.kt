/*
 * Counts the bundled stickers of each category once by probing drawable names. It then opens a
 * dialog whose body, StickerPickerDialogContent, is drawn with the tab state and counts built
 * here.
 */
package com.jalvidor.livenote.component

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog

// 贴纸分类（标签页）；BubbleWhite、Paper 只作为附加分类随 SpeechBubble、Shaper 显示
private val stickerCategories = listOf("SpeechBubble", "Shaper")
private val stickerExtraCategories = listOf("BubbleWhite", "Paper")

/**
 * The count of a category is one more than its last bundled sticker, the form StickerPickerDialogContent
 * reads: stickers 1 until count.
 */
private fun stickerCount(context: Context, category: String): Int {
    // Probes category1, category2 and so on until a name has no drawable, which getIdentifier
    // reports as 0. If Shaper1 to Shaper4 exist, the loop stops at 5 and returns 5; with none it
    // returns 1. A gap in the numbering ends the count early.
    var index = 1
    while (context.resources.getIdentifier(nameToAndroidDrawable("$category$index"), "drawable", context.packageName) != 0) {
        index++
    }
    return index
}

/**
 * 贴纸选择弹窗；选中后回调贴纸的 drawable 资源名并关闭。
 */
@Composable
fun StickerPickerDialog(
    onDismiss: () -> Unit,
    onStickerSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    val selectedTab = remember { mutableIntStateOf(0) }
    // This is remembered without keys, so the probing runs once per dialog composition. The extra
    // categories are counted too, so their stickers can follow a main tab's.
    val counts = remember {
        (stickerCategories + stickerExtraCategories).associateWith { stickerCount(context, it) }
    }
    Dialog(onDismissRequest = onDismiss) {
        StickerPickerDialogContent(
            categories = stickerCategories,
            onDismiss = onDismiss,
            selectedTab = selectedTab,
            counts = counts,
            onStickerSelect = onStickerSelect,
            context = context,
        ).StickerPickerContent()
    }
}
