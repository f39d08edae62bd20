/*
 * Shows a modal bottom sheet for editing one LiveNoteModel's title, its defaultRadio toggle and
 * its cover. Every change goes to onUpdateNote as a modified copy, and the model passed in is
 * never changed. A local title buffer collects keystrokes. It is committed only on the Done key or
 * when the keyboard closes, and only if it is non-blank and differs from the current name. A
 * shared focus flag, set by the text field and by the keyboard listener, hides the cover pickers
 * while typing. CoverSelectorRow draws the candidate covers as previews and marks the one equal to
 * the model's coverFile.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.rememberCoroutineScope
import com.jalvidor.livenote.component.CoverView
import com.jalvidor.livenote.component.HardCoverThemes
import com.jalvidor.livenote.component.KeyboardEventListener
import com.jalvidor.livenote.data.CoverGenerator
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.ui.theme.FixedStyledText
import kotlinx.coroutines.launch

/**
 * Edits go out only as project.copy(...). The caller must pass the updated model back in before
 * the selection marks, the toggle and the name comparison reflect them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProjectMetaBottomSheet(
    project: LiveNoteModel,
    onDismiss: () -> Unit,
    onUpdateNote: (LiveNoteModel) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Skipping the partial state makes the sheet open straight to full height, so the title field
    // and both cover rows show without a second drag.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    // Keyed on project.id, the draft title resets to the project's name only when a different
    // project is shown. Recompositions for the same id keep what the user has typed.
    val tempTitle = remember(project.id) {
        mutableStateOf(project.name)
    }
    // True while the title field has focus or the keyboard is up; it drives the hiding of the
    // cover pickers below.
    val isTextFieldFocused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // The sheet's own container is transparent and has zero content insets. The visible panel is
    // the rounded Column below, and system-bar spacing comes from the Box's systemBarsPadding
    // instead.
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch {
                // hide() suspends until the closing animation ends, so onDismiss runs only after
                // the sheet is off screen.
                sheetState.hide()
                onDismiss()
            }
        },
        modifier = Modifier.padding(horizontal = 10.dp),
        sheetState = sheetState,
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        dragHandle = { BottomSheetDefaults.DragHandle() },
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        // The sheet is its own window: its focus manager and keyboard are the ones the title field uses.
        val keyboardController = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        // 在面板内部再加一层半透明背景，保证内容区有底但仍能看到外层手柄
        Box(modifier = Modifier
            .systemBarsPadding()
            .padding(bottom = 8.dp)
        ) {
            com.jalvidor.livenote.ui.theme.FixedPanelTheme {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(com.jalvidor.livenote.ui.theme.FixedPanelColors.background.copy(alpha = 0.96f))
                        .padding(12.dp)
                ) {
                    // The Row holds only the title field, which takes weight 1f and so fills the
                    // full width whatever the arrangement.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            value = tempTitle.value,
                            onValueChange = { tempTitle.value = it },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester)
                                .onFocusChanged {
                                    isTextFieldFocused.value = it.isFocused
                                },
                            label = { Text(text = androidx.compose.ui.res.stringResource(id = R.string.project_name)) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = {
                                if (tempTitle.value.isNotBlank() && tempTitle.value != project.name) {
                                    // With the name "Trip", entering "Trip" or "   " sends
                                    // nothing, while "Trip 2" sends a copy named "Trip 2". Focus
                                    // and keyboard are released in every case.
                                    onUpdateNote(project.copy(name = tempTitle.value))
                                }
                                focusManager.clearFocus()
                                keyboardController?.hide()
                                focusRequester.freeFocus()
                            }),
                            maxLines = 1,
                            colors = com.jalvidor.livenote.ui.theme.fixedOutlinedTextFieldColors()
                        )
                    }
                    // Toggling sends a copy with only defaultRadio replaced. The shown state is
                    // read straight from project, so it flips only when the caller passes the
                    // updated model back.
                    SettingsRow(
                        image = R.drawable.paintpalette,
                        text = androidx.compose.ui.res.stringResource(id = R.string.cover_default_ratio),
                        isOn = project.defaultRadio,
                        stateChange = { newValue ->
                            onUpdateNote(project.copy(defaultRadio = newValue))
                        }
                    )
                    // While typing, the pickers are removed from the layout and the sheet shrinks
                    // to the title and toggle rows. They return once the focus flag is cleared.
                    if (!isTextFieldFocused.value) {
                        Spacer(Modifier.height(4.dp))
                        FixedStyledText(androidx.compose.ui.res.stringResource(id = R.string.cover_builtin_styles), color = com.jalvidor.livenote.ui.theme.FixedDialogColors.textPrimary)
                        Spacer(Modifier.height(6.dp))
                        // Built-in choices are string tokens, "THEME:" plus each theme's name.
                        // They are stored in coverFile, the same field that holds a photo entry
                        // chosen from the second row.
                        val builtinThemeTokens = HardCoverThemes.themes.map { "THEME:${it.name}" }
                        // Gradient tokens are indexed from zero, so a count of 3 yields
                        // "STYLE:GRADIENT:0" through "STYLE:GRADIENT:2". In the row, themes come
                        // first and gradients follow.
                        val gradientTokens = (0 until CoverGenerator.gradientCount()).map { "STYLE:GRADIENT:$it" }
                        val builtinTokens = builtinThemeTokens + gradientTokens
                        CoverSelectorRow(
                            liveNoteModel = project,
                            coverFiles = builtinTokens,
                            onSelect = { token -> onUpdateNote(project.copy(coverFile = token)) }
                        )
                        Spacer(Modifier.height(10.dp))
                        FixedStyledText(androidx.compose.ui.res.stringResource(id = R.string.cover_from_image), color = com.jalvidor.livenote.ui.theme.FixedDialogColors.textPrimary)
                        Spacer(Modifier.height(6.dp))
                        // Image covers are the entries of project.photoFiles, used as they are.
                        // With no photos the row is empty, but its label still shows.
                        CoverSelectorRow(
                            liveNoteModel = project,
                            coverFiles = project.photoFiles,
                            onSelect = { file -> onUpdateNote(project.copy(coverFile = file)) }
                        )
                    }
                }
            }
        }
    }

    // The listener sits outside the sheet and reacts to the keyboard for the whole composable. Any
    // keyboard hide, not only the Done key, also commits the title under the same non-blank and
    // changed checks.
    KeyboardEventListener(
        onKeyboardShow = {
            isTextFieldFocused.value = true
        },
        onKeyboardHide = {
            // 重置聚焦状态，并保存修改过的标题
            scope.launch { isTextFieldFocused.value = false }
            if (tempTitle.value.isNotBlank() && tempTitle.value != project.name) {
                onUpdateNote(project.copy(name = tempTitle.value))
            }
        }
    )
}

/**
 * Lays out one horizontally scrolling row of cover candidates. A tap reports the item's string,
 * and only the item equal to liveNoteModel.coverFile gets the green dot.
 */
@Composable
private fun CoverSelectorRow(
    liveNoteModel: LiveNoteModel,
    coverFiles: List<String>,
    onSelect: (String) -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(coverFiles) { cover ->
            val selected = liveNoteModel.coverFile == cover
            // Each tile is capped at 100 by 140 dp and shaped by liveNoteModel.showRadio as width
            // over height. At a ratio of 0.5, a 100 dp width would need 200 dp of height, so the
            // box falls back to 140 dp tall and 70 dp wide.
            Box(
                modifier = Modifier
                    .widthIn(max = 100.dp)
                    .heightIn(max = 140.dp)
                    .aspectRatio(liveNoteModel.showRadio)
                    .clip(RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp))
                    .background(Color(0xFFF5F5F7))
                    .clickable {
                        onSelect(cover)
                    }) {
                // The preview gets a throwaway model with the same id, an empty name, no photos
                // and the candidate as coverFile. CoverView therefore draws that candidate rather
                // than the project's current cover.
                CoverView(LiveNoteModel(id = liveNoteModel.id, name = "", coverFile = cover, photos = listOf()))
                // The selection dot is a 16 dp circle with a black ring in the top-end corner,
                // filled green when selected and white otherwise.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(16.dp)
                        .clip(RoundedCornerShape(50))
                        .border(2.dp, Color.Black, CircleShape)
                        .background(if (selected) Color(0xFF4CAF50) else Color.White)
                )
            }
        }
    }
}
