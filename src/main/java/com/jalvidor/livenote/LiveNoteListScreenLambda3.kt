/*
 * Callback with no arguments and an empty body, so calling it has no effect.
 */
package com.jalvidor.livenote

private object LiveNoteListScreenLambda3 : Function0<Unit> {
    override fun invoke() {
    }
}
