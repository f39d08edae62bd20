/*
 * Wraps panel content in a Material theme whose light color scheme is built from FixedPanelColors,
 * so the system dark or light mode does not change it. Text field colors mix FixedDialogColors
 * with the panel divider. The text and image wrappers fall back to the panel's primary text color
 * when no color is passed.
 */
package com.jalvidor.livenote.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.component.StyledImage
import com.jalvidor.livenote.component.StyledText

/**
 * 浮窗专用的固定主题包装器
 * 强制使用固定配色，不跟随系统深色/浅色模式
 */
@Composable
fun FixedPanelTheme(
    content: @Composable () -> Unit
) {
    // remember keeps one scheme instance across recompositions instead of rebuilding it each time.
    val fixedColorScheme = remember {
        lightColorScheme(
            primary = FixedPanelColors.accent,
            onPrimary = Color.White,
            background = FixedPanelColors.background,
            onBackground = FixedPanelColors.textPrimary,
            surface = FixedPanelColors.background,
            onSurface = FixedPanelColors.textPrimary,
            surfaceVariant = FixedPanelColors.divider,
            onSurfaceVariant = FixedPanelColors.textSecondary,
            outline = FixedPanelColors.divider
        )
    }

    // Typography is taken from the enclosing MaterialTheme and shapes keep their default, so only
    // the colors are overridden here.
    MaterialTheme(
        colorScheme = fixedColorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}

/**
 * 浮窗专用的输入框颜色配置
 * 固定不跟随主题，使用 FixedDialogColors
 */
@Composable
fun fixedOutlinedTextFieldColors(): TextFieldColors {
    // Text and label colors are the same whether focused or not, so focus shows only through the
    // accent border and cursor; unfocused borders use the panel divider.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = FixedDialogColors.textPrimary,
        unfocusedTextColor = FixedDialogColors.textPrimary,
        disabledTextColor = FixedDialogColors.textSecondary,
        cursorColor = FixedDialogColors.accent,
        focusedBorderColor = FixedDialogColors.accent,
        unfocusedBorderColor = FixedPanelColors.divider,
        focusedLabelColor = FixedDialogColors.textSecondary,
        unfocusedLabelColor = FixedDialogColors.textSecondary
    )
}

/**
 * 浮窗专用的 StyledText，强制使用固定颜色
 */
@Composable
fun FixedStyledText(
    text: String,
    fontSize: Float = 16f,
    color: Color? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE
) {
    // A null color falls back to the panel's primary text color; any color the caller passes,
    // including a transparent one, goes through unchanged.
    StyledText(
        text = text,
        fontSize = fontSize,
        color = color ?: FixedPanelColors.textPrimary,
        modifier = modifier,
        maxLines = maxLines
    )
}

/**
 * 浮窗专用的 StyledImage，强制使用固定颜色
 */
@Composable
fun FixedStyledImage(
    image: Int,
    modifier: Modifier = Modifier,
    color: Color? = null
) {
    // Same fallback as FixedStyledText: without a color, StyledImage receives the panel's primary
    // text color.
    StyledImage(
        image = image,
        modifier = modifier,
        color = color ?: FixedPanelColors.textPrimary
    )
}
