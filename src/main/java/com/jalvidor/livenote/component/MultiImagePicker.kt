/*
 * Composable helper that registers a multi-item visual media picker and returns a function that
 * opens it for images and videos together.
 */
package com.jalvidor.livenote.component

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 对 [ActivityResultContracts.PickMultipleVisualMedia] 的轻包装。
 *
 * 选择结果非空时，最多取前 [maxItems] 项交给 [onResult]；返回的函数用于启动图片与视频选择器。
 */
@Composable
fun rememberMultiImagePickerLauncher(
    maxItems: Int = 99,
    onResult: (List<Uri>) -> Unit
): () -> Unit {
    // maxItems also limits selection inside the picker; the library constructor rejects values of
    // 1 or less.
    val contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems)
    // Rebuilt only when onResult or maxItems changes; an empty list, as on cancel, never reaches
    // onResult, and for example maxItems 5 with 7 uris passes the first 5.
    val safeOnResult = remember(onResult, maxItems) {
        { uris: List<Uri> ->
            if (uris.isNotEmpty()) onResult(uris.take(maxItems))
        }
    }
    val launcher = rememberLauncherForActivityResult(contract, safeOnResult)
    // A new lambda is returned on each recomposition; each call opens the picker once.
    return {
        launcher.launch(
            PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageAndVideo)
        )
    }
}
