/*
 * Fills a lazy grid with one tappable sticker cell per name in a list. stickerGridItems builds a
 * StickerGridContent and calls it on the receiving grid scope. For each name, invoke normalises it
 * with nameToAndroidDrawable, looks up a drawable of that name in the app package, and shows
 * either the image or a missing-sticker label. Tapping a cell with an image reports the normalised
 * name and then dismisses the picker.
 */
package com.jalvidor.livenote.component

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.FixedDialogColors

/**
 * Being a function of LazyGridScope, an instance can be passed as grid content or called directly,
 * as stickerGridItems does.
 */
internal class StickerGridContent(
    private val items: List<String>,
    private val onStickerSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val context: Context,
) : (LazyGridScope) -> Unit {

    override fun invoke(scope: LazyGridScope) {
        scope.items(
            count = items.size,
        ) { index ->
            val raw = items[index]
            // For example, "Heart-Red" is lowercased to "heart-red", and the hyphen becomes an
            // underscore, giving "heart_red".
            val drawableName = nameToAndroidDrawable(raw)
            // Resolve the sticker drawable by name; 0 means it is not bundled
            val resId = remember(drawableName) {
                // Keyed on drawableName, so a recomposed cell repeats the lookup only when its
                // name changes.
                context.resources.getIdentifier(drawableName, "drawable", context.packageName)
            }
            // The fixed 80dp height keeps every cell the same size, whether it shows an image or
            // the fallback text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFFF7F7F7))
                    .clickable(enabled = resId != 0) {
                        // Reports the normalised name rather than the raw entry, so the caller
                        // gets the resource name that was found.
                        onStickerSelect(drawableName)
                        onDismiss()
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (resId != 0) {
                    // The raw, unnormalised name serves as the accessibility description.
                    Image(
                        painter = painterResource(resId),
                        contentDescription = raw,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.sticker_missing),
                        color = FixedDialogColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * The sticker cells of the picker grid, one per entry of [items]; see [StickerGridContent].
 */
internal fun LazyGridScope.stickerGridItems(
    items: List<String>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    context: Context,
) = StickerGridContent(items, onSelect, onDismiss, context)(this)

/**
 * Android drawable names hold only lowercase letters, digits and underscores: "SpeechBubble3"
 * becomes "speechbubble3", and any other character becomes an underscore.
 */
internal fun nameToAndroidDrawable(name: String): String =
    name.lowercase().replace(Regex("[^a-z0-9_]"), "_")
