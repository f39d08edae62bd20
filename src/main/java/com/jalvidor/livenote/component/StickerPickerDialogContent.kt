/*
 * Builds the body of a sticker picker dialog: a title row with a Close button, one tab per
 * category, and a grid of the stickers in the chosen category. The shared selectedTab state links
 * the parts: tapping a tab writes its index, and the content reads it to pick the category and
 * rebuild the sticker list. Sticker names are built from the category name plus a number, bounded
 * by the counts map. Tapping a grid item is handed to stickerGridItems together with
 * onStickerSelect, onDismiss and context.
 */
package com.jalvidor.livenote.component

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.FixedDialogColors

// Content of the sticker picker dialog: title row, category tabs and a sticker grid
internal class StickerPickerDialogContent(
    val categories: List<String>,
    val onDismiss: () -> Unit,
    val selectedTab: MutableState<Int>,
    val counts: Map<String, Int>,
    val onStickerSelect: (String) -> Unit,
    val context: Context,
) {
    /**
     * Reads selectedTab.value, so writing a new index from a tab makes this recompose with that
     * tab's category.
     */
    @Composable
    fun StickerPickerContent() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .systemBarsPadding()
                .background(Color(0xFFF5F5F5), RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.pick_sticker),
                    color = FixedDialogColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The fixed 20dp height and zero content padding keep the Close button from making
                // the title row taller than the title text.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.height(20.dp),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        text = stringResource(R.string.close),
                        color = FixedDialogColors.textSecondary,
                        fontSize = 16.sp,
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // selectedTabIndex places the tab row's indicator, so it must be the same index the
            // grid below uses.
            ScrollableTabRow(
                selectedTabIndex = selectedTab.value,
                containerColor = Color.Transparent,
                edgePadding = 8.dp,
                tabs = { StickerPickerTabs(categories, selectedTab) },
            )

            Spacer(modifier = Modifier.height(8.dp))

            // selectedTab.value must be a valid index into categories. An empty list or an index
            // out of range throws here.
            val currentCategory = categories[selectedTab.value]
            // Some categories also show the stickers of a related category
            val currentStickers = remember(currentCategory) {
                val extraCategories = when (currentCategory) {
                    "SpeechBubble" -> listOf("BubbleWhite")
                    "Shaper" -> listOf("Paper")
                    else -> emptyList()
                }
                val stickers = mutableListOf<String>()
                // A category missing from counts is treated as count 0, which gives an empty range
                // and adds no stickers.
                val mainCount = counts[currentCategory] ?: 0
                // The half-open range stops one below the count. With counts["Paper"] = 3 it
                // yields "Paper1" and "Paper2".
                stickers.addAll((1..<mainCount).map { "$currentCategory$it" })
                // Extra stickers are added after the main ones. With SpeechBubble = 3 and
                // BubbleWhite = 2 the list is SpeechBubble1, SpeechBubble2, BubbleWhite1.
                for (extra in extraCategories) {
                    val extraCount = counts[extra] ?: 0
                    stickers.addAll((1..<extraCount).map { "$extra$it" })
                }
                stickers.toList()
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fixed 400dp height bounds the lazy grid inside the unbounded Column, so its
                // four fixed columns scroll within that area.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = {
                        stickerGridItems(
                            items = currentStickers,
                            onSelect = onStickerSelect,
                            onDismiss = onDismiss,
                            context = context,
                        )
                    },
                )
            }
        }
    }
}

/**
 * One tab per sticker category, labelled with the category name; tapping a tab selects it.
 */
@Composable
internal fun StickerPickerTabs(categories: List<String>, selectedTab: MutableState<Int>) {
    // Each tab's position in categories is the index it stores, so the tab order must match the
    // order the content indexes into.
    categories.forEachIndexed { index, category ->
        Tab(
            selected = selectedTab.value == index,
            onClick = { selectedTab.value = index },
            text = { Text(text = category, color = FixedDialogColors.textPrimary) },
        )
    }
}
