package com.jalvidor.livenote.component

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores each emitted grid scroll freeze in the given state.
 */
internal class GridScrollFreezeCollector(
    private val gridScrollFreezeState: MutableState<GridScrollFreeze?>,
) : FlowCollector<GridScrollFreeze?> {
    /**
     * Null is stored too, replacing any earlier freeze; only the latest emission is kept.
     */
    override suspend fun emit(value: GridScrollFreeze?) {
        gridScrollFreezeState.value = value
    }
}
