package com.jalvidor.livenote.crop

/**
 * Crop type selected callback.
 *
 * @param cropType The crop type passed to the callback.
 */
@Suppress("FunctionName")
internal fun CropTypeClick(
    onCropTypeSelected: (CropType) -> Unit,
    cropType: CropType,
) = { onCropTypeSelected(cropType) }
