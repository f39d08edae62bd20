/*
 * Shared look for the Compose UI: a global AppStyle holder of colors and font seeded from
 * PaperColors, plus button, floating bar, text and image composables built on it. The Paper*
 * composables draw a fixed white fill with a dark foreground under paperShadow and read AppStyle
 * only for the font. The Styled* composables fall back to AppStyle fields whenever a color
 * argument is null. The AppStyle fields are plain vars, not Compose state, so assigning one does
 * not trigger recomposition by itself; composables see the new value only the next time they
 * recompose.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.PaperColors
import com.jalvidor.livenote.ui.theme.PaperShapes
import com.jalvidor.livenote.ui.theme.paperShadow

/**
 * Global, mutable style values read at composition time by the composables below. buttonColor and
 * themeColor both start as PaperColors.accent.
 */
object AppStyle {
    var buttonColor: Color = PaperColors.accent
    var backgroundColor = PaperColors.background
    var textColor: Color = PaperColors.textPrimary
    /**
     * The family holds one font registered as Normal weight, so text in any requested weight is
     * matched against this single face.
     */
    var textFont: FontFamily = FontFamily(
        Font(
            R.font.alimama_fangyuanti_vf_thin_2,
            weight = FontWeight.Normal
        )
    )

    var themeColor: Color = PaperColors.accent
    var decorateBackground = PaperColors.surface
}

/**
 * These are fixed, unlike AppStyle's fields, so the Paper* composables keep this white-and-dark
 * scheme even when AppStyle is reassigned.
 */
private val PaperButtonBackground = Color.White
private val PaperButtonForeground = Color(0xFF2C2C2C)

/**
 * Draws a 36dp circular button whose 18dp icon or 12sp label uses tint, or the dark foreground
 * when tint is null. When enabled is false the whole button, shadow included, drops to 38% opacity
 * and ignores clicks.
 */
@Composable
fun PaperIconButton(
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    icon: ImageVector? = null,
    text: String? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    tint: Color? = null,
    onClick: () -> Unit,
) {
    val contentTint = tint ?: PaperButtonForeground
    // Modifier order matters here: alpha comes first so it covers everything drawn after it, the
    // shadow comes before clip so the clip does not cut it off, and clickable follows clip so the
    // touch and ripple area is the circle.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.38f)
            .paperShadow(elevation = 8.dp, shape = PaperShapes.capsule)
            .size(36.dp)
            .clip(CircleShape)
            .background(PaperButtonBackground)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first non-null source is drawn: iconRes wins over icon, which wins over
        // text. With all three null the button is an empty circle.
        when {
            iconRes != null -> Image(
                painter = painterResource(id = iconRes),
                contentDescription = contentDescription,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(contentTint),
            )

            icon != null -> Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(18.dp),
                tint = contentTint,
            )

            text != null -> Text(
                text = text,
                color = contentTint,
                fontSize = 12.sp,
                fontFamily = AppStyle.textFont,
            )
        }
    }
}

/**
 * Capsule button sized by its 13sp text plus 12dp by 8dp padding; it has no disabled state.
 */
@Composable
fun PaperTextButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Padding is applied last, inside the background and clickable, so the padded area is also
    // filled and tappable.
    Box(
        modifier = modifier
            .paperShadow(elevation = 8.dp, shape = PaperShapes.capsule)
            .clip(PaperShapes.capsule)
            .background(PaperButtonBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = PaperButtonForeground,
            fontSize = 13.sp,
            fontFamily = AppStyle.textFont,
        )
    }
}

/**
 * Full-width capsule bar that lays its content out as a Row with 4dp gaps between children.
 */
@Composable
fun PaperFloatingBar(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The 32dp padding comes before fillMaxWidth and the shadow, so the bar is inset 32dp from
    // each side of its parent. The 12dp by 6dp padding comes after the background, so it is inner
    // spacing.
    Box(
        modifier = modifier
            .padding(horizontal = 32.dp)
            .fillMaxWidth()
            .paperShadow(elevation = 12.dp, shape = PaperShapes.capsule)
            .clip(PaperShapes.capsule)
            .background(PaperButtonBackground)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

/**
 * Image button whose sizes are given as plain floats in dp. Tint is chosen as the explicit tint if
 * set, otherwise gray when selected, otherwise AppStyle.buttonColor; for example tint = null and
 * selected = true gives Color.Gray.
 */
@Composable
fun StyledButton(
    modifier: Modifier = Modifier,
    image: Int,
    imageSize: Float = 26f,
    buttonSize: Float = 30f,
    circleBackground: Boolean = false,
    tint: Color? = null,
    selected: Boolean = false,
    backgroundColor: Color = Color.Transparent,
    action: () -> Unit
) {
    // circleBackground picks a round clip; otherwise the corners are 4dp. The same clip bounds the
    // background fill and the click area.
    Box(
        modifier = Modifier
            .size(buttonSize.dp)
            .clip(if (circleBackground) CircleShape else RoundedCornerShape(4.dp))
            .background(backgroundColor)
            .clickable(onClick = action),
        contentAlignment = Alignment.Center
    ) {
        // Only the width is fixed, so the height follows the drawable's aspect ratio inside the
        // box.
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier.width(imageSize.dp),
            colorFilter = ColorFilter.tint(tint ?: if (selected) Color.Gray else AppStyle.buttonColor)
        )
    }
}

/**
 * A 26dp-high rounded chip with a 12sp label and an optional 12dp trailing icon. The icon is
 * tinted with the same color as the text, which is textColor or else AppStyle.textColor. The
 * background is white when backgroundColor is null.
 */
@Composable
fun StyledTextButton(
    modifier: Modifier = Modifier,
    text: String,
    textColor: Color? = null,
    backgroundColor: Color? = null,
    image: Int? = null,
    action: () -> Unit
) {
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(
                shape = RoundedCornerShape(8.dp)
            )
            .background(backgroundColor ?: Color.White)
            .clickable(onClick = action),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            StyledText(
                text = text,
                fontSize = 12f,
                color = textColor ?: AppStyle.textColor,
            )
            // The 4dp gap is added whether or not an image follows, so a chip without an icon
            // still has it at the end.
            Spacer(Modifier.width(4.dp))
            if (image != null) {
                Image(
                    painter = painterResource(image),
                    contentDescription = null,
                    modifier = Modifier.width(12.dp),
                    colorFilter = ColorFilter.tint(textColor ?: AppStyle.textColor)
                )
            }
        }
    }
}

/**
 * Text in AppStyle.textFont with a line height of 1.25 × fontSize; for example 16f gives 20sp
 * lines. The explicit color, size and font passed to Text take precedence over the matching fields
 * of style.
 */
@Composable
fun StyledText(
    text: String,
    fontSize: Float = 16f,
    color: Color? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color ?: AppStyle.textColor,
        fontSize = fontSize.sp,
        fontFamily = AppStyle.textFont,
        lineHeight = (fontSize * 1.25f).sp,
        maxLines = maxLines,
        style = style
    )
}

/**
 * Always tints the drawable, with AppStyle.textColor when color is null, so multicolor images
 * render in a single color.
 */
@Composable
fun StyledImage(
    image: Int,
    modifier: Modifier = Modifier,
    color: Color? = null,
    contentScale: ContentScale = ContentScale.Fit
) {
    val painter = painterResource(image)
    val colorFilter = ColorFilter.tint(color ?: AppStyle.textColor)
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        colorFilter = colorFilter
    )
}
