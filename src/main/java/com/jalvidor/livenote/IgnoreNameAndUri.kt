/*
 * Callback that takes a name and a Uri, ignores both and does nothing.
 */
package com.jalvidor.livenote

import android.net.Uri

private object IgnoreNameAndUri : Function2<String, Uri, Unit> {
    override fun invoke(name: String, uri: Uri) {
    }
}
