/*
 * Returns a handler that hides the background picker by clearing its shared flag.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

fun HomeViewBgPickerDismiss(showBgPicker: MutableState<Boolean>): () -> Unit = { showBgPicker.value = false }
