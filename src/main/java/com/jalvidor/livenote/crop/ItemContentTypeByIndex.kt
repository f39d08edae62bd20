package com.jalvidor.livenote.crop

/**
 * Returns content type of item using the [items] list with the [contentType] provided.
 *
 * @param contentType The block which use to return the content type associated with the item.
 * @param items The items to use to return the content type.
 */
@Suppress("FunctionName")
internal fun ItemContentTypeByIndex(
    contentType: (CropType) -> Any?,
    items: List<CropType>
) = { index: Int ->
    contentType.invoke(items.get(index))
}
