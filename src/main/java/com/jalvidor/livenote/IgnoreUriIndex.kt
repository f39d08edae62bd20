/*
 * A shared no-op callback that takes a Uri and an index and ignores both.
 */
package com.jalvidor.livenote

import android.net.Uri

internal object IgnoreUriIndex : (Uri, Int) -> Unit {
    override fun invoke(uri: Uri, index: Int) = Unit
}
