/*
 * Adapts startSync to a no-argument callback that always passes SyncMode.FULL_DOWNLOAD with the
 * view model, store, context and config state given at construction.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.data.LiveNoteViewModel

internal class FullDownloadHandler(
    private val viewModel: LiveNoteViewModel,
    private val configStore: WebDavConfigStore,
    private val context: Context,
    private val config: MutableState<WebDavConfig>
) : () -> Unit {
    override fun invoke() = startSync(viewModel, configStore, context, config, SyncMode.FULL_DOWNLOAD)
}
