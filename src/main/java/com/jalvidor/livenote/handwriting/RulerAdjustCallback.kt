/*
 * Relays each ruler update by first storing it in the shared reference that handleInkPointerInput
 * reads, then notifying the listener.
 */
package com.jalvidor.livenote.handwriting

import kotlin.jvm.internal.Ref

internal class RulerAdjustCallback(
    private val currentRuler: Ref.ObjectRef<InkRulerState?>,
    private val onRulerStateChange: (InkRulerState) -> Unit,
) : (InkRulerState) -> Unit {
    override fun invoke(newRuler: InkRulerState) {
        currentRuler.element = newRuler
        onRulerStateChange(newRuler)
    }
}
