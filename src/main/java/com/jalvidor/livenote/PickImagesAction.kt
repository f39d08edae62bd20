/*
 * Starts the visual-media picker limited to images. The chosen URIs are delivered as a list to the
 * callback the launcher was registered with.
 */
package com.jalvidor.livenote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class PickImagesAction(
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
