/*
 * Stateless singleton () -> Unit; calling it has no effect and returns immediately.
 */
package com.jalvidor.livenote.component

internal object LiveNoteCoverFaceNoOp2 : () -> Unit {
    override fun invoke() {}
}
