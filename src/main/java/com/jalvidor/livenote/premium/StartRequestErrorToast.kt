/*
 * Shows a long toast on the main activity for a failed request: a fixed connect-to-network message
 * for NoConnectivityException, otherwise the exception's own message.
 */
package com.jalvidor.livenote.premium

import android.widget.Toast
import com.jalvidor.livenote.MainActivity

internal class StartRequestErrorToast(private val e: Exception) {
    operator fun invoke() {
        if (e is NoConnectivityException) {
            Toast.makeText(
                MainActivity.activity,
                "请连接网络",
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            Toast.makeText(MainActivity.activity, e.message, Toast.LENGTH_LONG)
                .show()
        }
    }

}
