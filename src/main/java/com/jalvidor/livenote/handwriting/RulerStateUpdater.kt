/*
 * Acts as an ordinary (InkRulerState) -> Unit, so it can be passed wherever that callback is
 * expected while keeping the shared reference in step.
 */
package com.jalvidor.livenote.handwriting

import kotlin.jvm.internal.Ref

/**
 * 将尺子状态变更转发到外部回调。
 *
 * 先更新本地 [Ref.ObjectRef] 引用（供 pointer-input 闭包读取），
 * 再调用外部 [onRulerStateChange]。
 */
internal class RulerStateUpdater(
    private val currentRuler: Ref.ObjectRef<InkRulerState?>,
    private val onRulerStateChange: (InkRulerState) -> Unit
) : (InkRulerState) -> Unit {
    override fun invoke(newState: InkRulerState) {
        // Written first so pointer-input code reading the reference already sees the new state
        // when the outer callback runs.
        currentRuler.element = newState
        onRulerStateChange(newState)
    }
}
