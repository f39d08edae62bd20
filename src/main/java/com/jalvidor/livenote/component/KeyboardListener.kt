/*
 * Tracks whether the soft keyboard is showing and calls onKeyboardShow or onKeyboardHide when that
 * changes. A DisposableEffect keyed on the current view adds a global layout listener that reads
 * the root window insets after each layout. The listener is removed when the effect leaves
 * composition or the view changes.
 */
package com.jalvidor.livenote.component

import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 键盘是否弹出的事件回调
 */
@Composable
fun KeyboardEventListener(
    onKeyboardShow:() -> Unit,
    onKeyboardHide:() -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current

    BoxWithConstraints {
        DisposableEffect(view) {
            // Starts as null so the first layout always fires one callback, since neither true nor
            // false equals null.
            var keyboardVisible: Boolean? = null
            // Reports the IME visibility whenever it changes after a layout pass
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                // Missing insets count as keyboard hidden.
                val visible = ViewCompat.getRootWindowInsets(view)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
                if (visible != keyboardVisible) {
                    keyboardVisible = visible
                    if (visible) onKeyboardShow() else onKeyboardHide()
                }
            }
            view.viewTreeObserver.addOnGlobalLayoutListener(listener)
            onDispose {
                view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    }
}
