/*
 * Callback that takes a string, ignores it and does nothing.
 */
package com.jalvidor.livenote

private object LiveNoteListScreenLambda2 : Function1<String, Unit> {
    override fun invoke(it: String) {
    }
}
