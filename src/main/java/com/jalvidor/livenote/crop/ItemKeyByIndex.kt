package com.jalvidor.livenote.crop

/**
 * Returns key of item using the [items] list with the [key] provided.
 *
 * @param key The block which returns the key associated with the item.
 * @param items The items to return the key.
 */
@Suppress("FunctionName")
internal fun ItemKeyByIndex(
    key: (CropType) -> Any,
    items: List<CropType>
) = { index: Int ->
    key.invoke(items.get(index))
}
