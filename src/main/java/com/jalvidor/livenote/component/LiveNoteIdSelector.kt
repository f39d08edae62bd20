package com.jalvidor.livenote.component

import com.jalvidor.livenote.data.LiveNoteModel

/**
 * Uses the note id as the grid item key.
 */
internal object LiveNoteIdSelector : (LiveNoteModel) -> Any {
    /**
     * Ids must be unique in the list, since the lazy grid throws on a repeated key.
     */
    override fun invoke(model: LiveNoteModel): Any = model.id
}
