/*
 * Shows a modal dialog for setting up automatic page flipping: a mode choice, an animation curve
 * choice and a duration typed as text. Apart from its scroll position, the composable keeps no
 * state of its own. Every selection and keystroke goes out through a callback, and the caller must
 * pass the updated values back in for the dialog to show them. Pressing the confirm button parses
 * both duration texts into Long values, applying lower bounds and defaults. It then hands them to
 * onStart together with the mode and curve. A back press, an outside tap and the cancel button all
 * route to onDismiss.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jalvidor.livenote.AnimationCurve
import com.jalvidor.livenote.AutoFlipMode
import com.jalvidor.livenote.ui.theme.FixedPanelTheme

@Composable
fun AutoFlipDialog(
    selectedMode: AutoFlipMode,
    selectedCurve: AnimationCurve,
    durationText: TextFieldValue,
    perPageDurationText: TextFieldValue,
    onModeChange: (AutoFlipMode) -> Unit,
    onCurveChange: (AnimationCurve) -> Unit,
    onDurationChange: (TextFieldValue) -> Unit,
    onPerPageDurationChange: (TextFieldValue) -> Unit,
    onDismiss: () -> Unit,
    onStart: (AutoFlipMode, AnimationCurve, Long, Long) -> Unit,
) {
    // Remembered here so the scroll offset survives the recompositions caused by each typed
    // character or radio click.
    val scrollState = rememberScrollState()

    Dialog(onDismissRequest = onDismiss) {
        FixedPanelTheme {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The maxHeight from the enclosing constraints caps the surface at the space the
                // dialog window offers, so on short screens the column scrolls instead of pushing
                // the buttons out of view.
                Surface(modifier = Modifier.heightIn(max = maxHeight)) {
                    Column(
                        modifier = Modifier
                            .verticalScroll(scrollState)
                            .padding(16.dp),
                    ) {
                        // Only the field for the current mode is shown, but the caller still holds
                        // the hidden field's text, and both are parsed on confirm, so onStart
                        // always receives both durations. The number keyboard is only a hint:
                        // non-digit text can still arrive through the callbacks and is dealt with
                        // at parse time.
                        if (selectedMode == AutoFlipMode.PerPageEase) {
                            OutlinedTextField(
                                value = perPageDurationText,
                                onValueChange = onPerPageDurationChange,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                        } else {
                            OutlinedTextField(
                                value = durationText,
                                onValueChange = onDurationChange,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                        }
                        // The two mode rows form one radio group. A click only calls onModeChange,
                        // so the selected button and the visible text field switch only after the
                        // caller supplies the new selectedMode.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedMode == AutoFlipMode.PerPageEase,
                                onClick = { onModeChange(AutoFlipMode.PerPageEase) },
                            )
                            // Labels show the enum constant's name as written in code rather than
                            // a string resource.
                            Text(text = AutoFlipMode.PerPageEase.name)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedMode == AutoFlipMode.GlobalProfile,
                                onClick = { onModeChange(AutoFlipMode.GlobalProfile) },
                            )
                            Text(text = AutoFlipMode.GlobalProfile.name)
                        }
                        // The four curve rows are a separate group keyed on selectedCurve,
                        // independent of the mode rows. If selectedCurve matched none of these
                        // four values, no curve button would appear selected.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedCurve == AnimationCurve.EaseInOut,
                                onClick = { onCurveChange(AnimationCurve.EaseInOut) },
                            )
                            Text(text = AnimationCurve.EaseInOut.name)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedCurve == AnimationCurve.EaseIn,
                                onClick = { onCurveChange(AnimationCurve.EaseIn) },
                            )
                            Text(text = AnimationCurve.EaseIn.name)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedCurve == AnimationCurve.EaseOut,
                                onClick = { onCurveChange(AnimationCurve.EaseOut) },
                            )
                            Text(text = AnimationCurve.EaseOut.name)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedCurve == AnimationCurve.Linear,
                                onClick = { onCurveChange(AnimationCurve.Linear) },
                            )
                            Text(text = AnimationCurve.Linear.name)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            // Cancel calls the same onDismiss as the dialog's own dismiss request,
                            // so nothing is parsed and onStart is not called.
                            TextButton(onClick = onDismiss) {
                                Text(text = stringResource(android.R.string.cancel))
                            }
                            // Worked values: duration text "200" becomes 500, "4500" stays 4500,
                            // and empty or "abc" gives 3000. Per-page text "50" becomes 100 and ""
                            // gives 300. A number too large for Long also fails toLongOrNull and
                            // takes the default. The dialog does not close itself here; what
                            // happens next is left to onStart.
                            Button(
                                onClick = {
                                    // Unparsable input falls back to defaults; parsed values get a lower bound
                                    val duration = durationText.text.toLongOrNull()?.coerceAtLeast(500) ?: 3000L
                                    val pageDuration = perPageDurationText.text.toLongOrNull()?.coerceAtLeast(100) ?: 300L
                                    onStart(selectedMode, selectedCurve, duration, pageDuration)
                                },
                            ) {
                                // The platform's android.R.string.ok and cancel supply both button
                                // labels, so the app needs no string resources of its own for
                                // them.
                                Text(text = stringResource(android.R.string.ok))
                            }
                        }
                    }
                }
            }
        }
    }
}
