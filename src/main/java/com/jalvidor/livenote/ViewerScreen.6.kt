package com.jalvidor.livenote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Viewer helpers: a shadow colour matrix, the easing curve maths and the
// half-page image view.

// Drops the source RGB and replaces it with the given colour, keeping the source alpha scaled by the colour's alpha.
private fun shadowColorMatrix(color: Color): FloatArray {
    // ColorMatrix is a row-major 4x5 array, so 0, 6 and 12 are the RGB scales and 4, 9 and 14
    // their offsets.
    val shadowColorMatrix = ColorMatrix().values
    shadowColorMatrix[0] = 0f
    shadowColorMatrix[6] = 0f
    shadowColorMatrix[12] = 0f
    // Offsets use the 0..255 range while Color channels are 0..1, so a red of 0.5 gives 127.5.
    shadowColorMatrix[4] = color.red * 255f
    shadowColorMatrix[9] = color.green * 255f
    shadowColorMatrix[14] = color.blue * 255f
    // Index 18 scales the source alpha, and the alpha offset at 19 stays 0.
    shadowColorMatrix[18] = color.alpha
    return shadowColorMatrix
}

/**
 * t is not clamped. Every curve maps 0 to 0 and 1 to 1.
 */
fun calculateCurveValue(t: Float, curve: AnimationCurve): Float {
    return when (curve) {
        AnimationCurve.Linear -> t
        AnimationCurve.EaseIn -> t * t * t
        AnimationCurve.EaseOut -> 1 - (1 - t) * (1 - t) * (1 - t)
        // Both branches give 0.5 at t = 0.5, so the curve does not jump there.
        AnimationCurve.EaseInOut -> if (t < 0.5f) 4 * t * t * t else 1 + (2 * t - 2) * (t - 1) * (2 * t - 2)
    }
}

// Shows the image at double scale, shifted left by half a page width.
@Composable
fun HalfImageView(size: ImageSide, pageSize: Size, uri: String) {
    Box(
        modifier = Modifier.graphicsLayer {
            scaleX = 2f
            scaleY = 2f
            translationX = -pageSize.width / 2
        },
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = uri,
            contentDescription = stringResource(R.string.edit_image),
            modifier = Modifier.size(pageSize.width.dp, pageSize.height.dp),
            contentScale = ContentScale.Fit
        )
    }
}
