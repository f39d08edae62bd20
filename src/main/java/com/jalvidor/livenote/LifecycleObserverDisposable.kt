package com.jalvidor.livenote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes the lifecycle observer when the effect leaves the composition.
 */
private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this on leaving composition or key change, detaching the observer.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
