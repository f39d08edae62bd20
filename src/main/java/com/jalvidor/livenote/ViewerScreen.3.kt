package com.jalvidor.livenote

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.projectFileUri

/**
 * Each of these accessors only reads or writes the value of the state it is given. Calling one
 * during composition registers the read like any direct state access.
 */
private fun readFlag5(state: MutableState<Boolean>) = state.value

private fun readDisplayMode11(state: MutableState<ViewerDisplayMode>) = state.value

private fun readFlag14(state: MutableState<Boolean>) = state.value

private fun writeFlag15(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNames17(state: MutableState<Set<String>>) = state.value

// The cover image opens with index -1; content images open with their position.
private fun openPhoto(
    context: Context,
    model: LiveNoteModel,
    onOpenMediaViewer: (Uri, Int) -> Unit,
    fileName: String,
) {
    val uri = projectFileUri(context, model.id, fileName)
    // Checked before the content lookup, so a file that is the cover opens as -1 even if it is
    // also listed among the content images.
    if (fileName == model.coverFile) {
        onOpenMediaViewer(uri, -1)
        return
    }
    // With duplicate file names the first match wins. A name that is neither the cover nor a
    // content image opens nothing.
    val index = model.contentImages.indexOfFirst { it.fileName == fileName }
    if (index >= 0) {
        onOpenMediaViewer(uri, index)
    }
}

private fun readIndex21(state: MutableIntState) = state.intValue

private fun readScale24(state: MutableFloatState) = state.floatValue

private fun readFloat28(state: MutableState<Float>) = state.value

private fun readFloat31(state: MutableState<Float>) = state.value

private fun readIndex34(state: MutableIntState) = state.intValue

private fun readFlag37(state: MutableState<Boolean>) = state.value

private fun writeFlag38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag40(state: MutableState<Boolean>) = state.value

private fun writeFlag41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag43(state: MutableState<Boolean>) = state.value

private fun writeFlag44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag46(state: MutableState<Boolean>) = state.value

private fun writeFlag47(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlipMode49(state: MutableState<AutoFlipMode>) = state.value

private fun readCurve52(state: MutableState<AnimationCurve>) = state.value

private fun readText55(state: MutableState<TextFieldValue>) = state.value

private fun readText58(state: MutableState<TextFieldValue>) = state.value

private fun readFlag61(state: MutableState<Boolean>) = state.value

private fun writeFlag62(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    image: Int,
    contentDescription: String? = null,
    action: () -> Unit,
) {
    Shadowed(modifier = modifier) {
        Box(
            modifier = modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFFF8F9FA))
                .clickable { action() },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is half the 36dp button, so 9dp of padding shows on each side.
            Image(
                painter = painterResource(image),
                contentDescription = contentDescription,
                modifier = Modifier.size(18.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
