/*
 * Each call creates a new, independent mutable int state starting at 0.
 */
package com.jalvidor.livenote.component

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object SavedCarouselPageFactory : () -> MutableIntState by ({ mutableIntStateOf(0) })
