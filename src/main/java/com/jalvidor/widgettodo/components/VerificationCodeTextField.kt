/*
 * Draws a numeric verification-code field as a row of boxes over a single BasicTextField that
 * holds the typed digits. The base composable owns the text state, focus and input filtering, and
 * calls a caller-supplied codeBox once per position with the code length, that box's index and the
 * current text. The concrete variant turns each index into a box state and draws a digit, a
 * blinking underscore or nothing. Focus is requested on first composition, focusing shows the
 * keyboard, and a full code triggers onVerify and then clears focus.
 */
package com.jalvidor.widgettodo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun BaseVerificationCodeTextField(
    modifier: Modifier = Modifier,
    codeLength: Int = 6,
    onVerify: (String) -> Unit = {},
    codeBox: @Composable RowScope.(codeLength: Int, index: Int, currentText: String) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val requester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The effect runs once after the first composition, when the focusRequester modifier is
    // already attached. Gaining focus then reaches onFocusChanged, which shows the keyboard.
    LaunchedEffect(Unit) {
        requester.requestFocus()
    }

    BasicTextField(
        value = text,
        onValueChange = { newText ->
            if (newText.length <= codeLength) {
                val isAllNumeric = newText.all { it.isDigit() }
                if (isAllNumeric) {
                    text = newText

                    // This fires on every edit that makes the text exactly codeLength long. With
                    // 6, typing the sixth digit calls onVerify("123456"), and deleting one digit
                    // then retyping it calls onVerify again.
                    if (newText.length == codeLength) {
                        onVerify(newText)
                        focusManager.clearFocus()
                    }
                }
            }
        },
        modifier = modifier
            .padding(horizontal = 0.dp)
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged {
                // This covers both the initial requestFocus and any later tap back into the field.
                if (it.isFocused) {
                    keyboardController?.show()
                }
            }.wrapContentHeight(),
        readOnly = false,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        decorationBox = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // The innerTextField argument of the decoration box is never invoked, so these
                // boxes are the only visible rendering of the text.
                repeat(codeLength) { index ->
                    codeBox(codeLength, index, text)
                }
            }
        },
    )
}

@Composable
fun VerificationCodeTextField(
    modifier: Modifier = Modifier, onVerify: (String) -> Unit = {},
) {

    // The default codeLength of 6 applies here.
    BaseVerificationCodeTextField(modifier = modifier, onVerify = onVerify) { codeLength, index, currentText ->
        val state = when {
            // With text "12", indices 0 and 1 are ENTERED, index 2 is INPUTTING and indices 3 to 5
            // are PENDING. Once all six digits are in, no box is INPUTTING.
            index < currentText.length -> CodeState.ENTERED
            index == currentText.length -> CodeState.INPUTTING
            else -> CodeState.PENDING
        }

        // Integer division sizes the text to the box count: 144 / 6 gives 24sp. The box below gets
        // 200 / 6, which gives 33dp.
        val textSize = (144 / codeLength).sp

        val borderColor = when (state) {
            CodeState.ENTERED -> Color(0xFF466EFF)
            CodeState.INPUTTING -> Color.Gray
            CodeState.PENDING -> Color(0xFFF5F5F5)
        }

        val borderSize = when (state) {
            CodeState.ENTERED -> 3.dp
            CodeState.INPUTTING -> 6.dp
            CodeState.PENDING -> 0.dp
        }

        val textColor = when (state) {
            CodeState.ENTERED -> Color.Black
            CodeState.INPUTTING -> Color.Gray
            CodeState.PENDING -> Color.Gray
        }

        // Each box remembers its own flag and runs its own loop, so the boxes blink independently.
        var isVisible by remember { mutableStateOf(true) }
        // Blink the cursor of the box being typed into
        LaunchedEffect(1000L) {
            // The constant effect key never restarts this loop. It ends only when the box leaves
            // composition and the coroutine, suspended in delay, is cancelled.
            while (true) {
                delay(1000L)
                isVisible = !isVisible
            }
        }

        // Each state maps to a different borderSize, so a change of state recreates the Card
        // subtree instead of updating it.
        key(borderSize) {
            Card(
                modifier = Modifier.size(
                    (200 / codeLength).dp
                )
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    when (state) {
                        CodeState.ENTERED -> {
                            // An ENTERED state guarantees index < currentText.length, so this
                            // lookup stays in range.
                            Text(
                                text = currentText[index].toString(),
                                style = TextStyle(
                                    color = textColor,
                                    fontSize = textSize,
                                    textAlign = TextAlign.Center
                                )
                            )
                        }

                        CodeState.INPUTTING -> {
                            // The underscore is shown for one second and hidden for the next.
                            if (isVisible) {
                                Text(
                                    text = "_",
                                    style = TextStyle(
                                        color = textColor, fontSize = textSize, textAlign = TextAlign.Center
                                    )
                                )
                            }
                        }

                        CodeState.PENDING -> {}
                    }
                }

            }
        }
    }
}
