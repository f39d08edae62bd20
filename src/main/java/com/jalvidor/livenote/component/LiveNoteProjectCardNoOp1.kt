/*
 * Singleton () -> Unit whose invoke does nothing, so one instance serves every caller.
 */
package com.jalvidor.livenote.component

internal object LiveNoteProjectCardNoOp1 : () -> Unit {
    override fun invoke() {}
}
