package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initializer for the viewed project id state; starts with no project selected
internal object ViewingProjectIdInitializer : Function0<MutableState<String?>> {
    /**
     * Each call builds a fresh state holder, so earlier holders never share updates.
     */
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
