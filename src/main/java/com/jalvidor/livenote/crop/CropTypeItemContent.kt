package com.jalvidor.livenote.crop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Item content for the crop type list.
 *
 * Displays the crop type at the given index as a button.
 *
 * @param items The items to build the crop types.
 * @param selectedCropType The current selected crop type.
 * @param onCropTypeSelected General callback to return the selected crop type to the parent.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
internal fun CropTypeItemContent(
    items: List<CropType>,
    selectedCropType: CropType,
    onCropTypeSelected: (CropType) -> Unit
) = { lazyItemScope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int ->

    sourceInformation(composer, "C145@6530L22:LazyDsl.kt#428nma")

    // Change flags for the item scope and the index
    var dirty = changed
    if (changed and 0xe == 0) {
        // Compares the item scope through the composer only when the caller's flags leave its
        // change state unknown.
        dirty = (if (composer.changed(lazyItemScope)) 4 else 2) or changed
    }
    if (changed and 0x70 == 0) {
        dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }

    if (dirty and 0x2db == 146 && composer.skipping) {
        // When neither input changed and skipping is allowed, the previous output of this group is
        // kept.
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)"
            )
        }

        // Throws if index is outside items, so the index must come from a list built over these
        // same items.
        val item = items.get(index)
        val itemDirty = dirty and 0xe

        composer.startReplaceableGroup(302569062)
        val selected = selectedCropType == item

        composer.startReplaceableGroup(841048917)
        // The click lambda is rebuilt only when the callback or the item changes, so the button
        // otherwise gets the same instance.
        val inputsChanged = composer.changed(onCropTypeSelected) or composer.changed(item)
        var value = composer.rememberedValue()
        if (inputsChanged || value == Composer.Empty) {
            value = CropTypeClick(onCropTypeSelected, item)
            composer.updateRememberedValue(value)
        }
        composer.endReplaceableGroup()

        CropTypeButton(
            item,
            selected,
            value as () -> Unit,
            composer,
            (itemDirty shr 3) and 14
        )
        composer.endReplaceableGroup()

        if (isTraceInProgress()) traceEventEnd()
    }
}
