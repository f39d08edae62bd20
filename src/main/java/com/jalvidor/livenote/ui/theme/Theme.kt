/*
 * Builds the app-wide Compose theme from one effective background colour. The override, or the
 * default when it is null, is turned into a palette, and the palette's colours are copied over
 * whichever Material3 scheme is picked, so the palette wins for every field it sets. The theme
 * also loads a bundled font by name for the typography. It tints the status bar and sets system
 * bar icon contrast from how dark the palette is, and it copies palette colours into the global
 * AppStyle. Content reads the palette through LocalPaperPalette and the merged scheme through
 * MaterialTheme.
 */
package com.jalvidor.livenote.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.jalvidor.livenote.component.AppStyle

/**
 * Of the fields listed here, only tertiary survives, because the palette copy further down
 * replaces the others.
 */
private val DarkColorScheme = darkColorScheme(
    primary = purple80,
    secondary = purpleGrey80,
    tertiary = pink80,
    background = pageBackgroundDark,
    surface = pageBackgroundDark,
)

/**
 * Likewise, tertiary is the only listed field that the palette copy leaves untouched.
 */
private val LightColorScheme = lightColorScheme(
    primary = PaperColors.accent,
    onPrimary = PaperColors.surface,
    secondary = PaperColors.textSecondary,
    tertiary = PaperColors.divider,
    background = pageBackground,
    onBackground = PaperColors.textPrimary,
    surface = PaperColors.surface,
    onSurface = PaperColors.textPrimary,
)

/**
 * 应用的 Material3 主题，同时应用可选的复古纸质调色板。
 * @param backgroundOverride 自定义背景色；为 null 时使用默认值。
 */
@Composable
fun LiveNoteComposeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    backgroundOverride: Color? = null,
    content: @Composable () -> Unit,
) {
    // 从最终背景色（覆盖值或默认值）推导自适应色板。
    val palette = remember(backgroundOverride ?: PaperColors.background) {
        // The key is the effective colour, so a null override and an explicit default share one
        // palette, and the palette is rebuilt only when that colour changes.
        PaperPalette.from(backgroundOverride ?: PaperColors.background)
    }
    val colorScheme = when {
        // Dynamic colour needs Android 12 (API 31). Below that, the static schemes are used even
        // when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    // 将背景、文字、强调色覆盖到 Material3 配色，让所有组件自动跟随用户背景色。
    val paperColorScheme = remember(colorScheme, palette) {
        // The palette overrides primary, background, surface and their text colours even in
        // dynamic mode, so only fields not named here, such as tertiary, keep the chosen scheme's
        // values.
        colorScheme.copy(
            primary = palette.accent,
            onPrimary = if (palette.isDark) Color(0xFF2C2C2C) else Color.White,
            secondary = palette.textSecondary,
            background = palette.background,
            onBackground = palette.textPrimary,
            surface = palette.surface,
            onSurface = palette.textPrimary,
            surfaceVariant = palette.divider,
            onSurfaceVariant = palette.textSecondary,
            outline = palette.divider,
        )
    }
    val context = LocalContext.current
    // This is remembered without a key, so the resource lookup runs once for as long as this theme
    // stays in the composition.
    val appFont = remember {
        val fontResId = context.resources.getIdentifier(
            "alimama_fangyuanti_vf_thin_2",
            "font",
            context.packageName,
        )
        // getIdentifier returns 0 when no font resource has that name, and the platform default
        // family is used instead.
        if (fontResId != 0) FontFamily(Font(fontResId)) else FontFamily.Default
    }
    val appTypography = remember(appFont) {
        Typography(
            titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Medium, fontFamily = appFont),
            bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = appFont),
            bodyMedium = TextStyle(fontSize = 14.sp, fontFamily = appFont),
            bodySmall = TextStyle(fontSize = 12.sp, fontFamily = appFont),
            labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = appFont),
        )
    }

    // 同步系统栏（状态栏 + 导航栏）颜色与图标对比度
    val view = LocalView.current
    // This is true for a light palette. Passing true to the isAppearanceLight setters below asks
    // for dark system bar icons, which stand out against a light background.
    val uselightIcon = !palette.isDark
    // Layout previews set isInEditMode, and the window changes below are skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar colours follow palette
        // changes.
        SideEffect {
            // The view's context must be the Activity itself, since any other context type makes
            // this cast throw.
            val window = (view.context as Activity).window
            // 让内容延伸到系统栏背后
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // 状态栏颜色与屏幕背景保持一致
            @Suppress("DEPRECATION")
            run {
                // This is the merged scheme's background, which equals the palette background, so
                // the status bar blends with the page.
                window.statusBarColor = paperColorScheme.background.toArgb()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Both branches make the navigation bar transparent. Only API 29 and above
                    // also turn off contrast enforcement, because isNavigationBarContrastEnforced
                    // exists from Q onward.
                    window.navigationBarColor = Color.Transparent.toArgb()
                    // 取消系统在透明导航栏下自动叠加的半透明渐变遮罩
                    window.isNavigationBarContrastEnforced = false
                } else {
                    window.navigationBarColor = Color.Transparent.toArgb()
                }
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = uselightIcon
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = uselightIcon
            }
        }
    }
    // 向子组件提供自适应色板
    CompositionLocalProvider(LocalPaperPalette provides palette) {
        // 同步 AppStyle 颜色
        SideEffect {
            // AppStyle is written only after composition commits, so code that reads it during the
            // very first composition still sees its earlier values.
            AppStyle.buttonColor = palette.accent
            AppStyle.backgroundColor = palette.background
            AppStyle.textColor = palette.textPrimary
            AppStyle.themeColor = palette.accent
            AppStyle.decorateBackground = palette.surface
        }
        // MaterialTheme sits inside the provider, so content can read both the palette and the
        // merged Material scheme.
        MaterialTheme(
            colorScheme = paperColorScheme,
            typography = appTypography,
            content = content,
        )
    }
}
