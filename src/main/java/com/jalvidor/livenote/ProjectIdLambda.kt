/*
 * Maps a project to its id; the Any? result of the interface is narrowed to String here.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.data.LiveNoteModel

private object ProjectIdLambda : Function1<LiveNoteModel, Any?> {
  override fun invoke(it: LiveNoteModel): String {
    return it.id
  }
}
