/*
 * Holds a fixed table of defaults for each pen style: width, allowed width range, colour, opacity,
 * display name, icon and preset id. Small accessors sit over that table, along with the display
 * order of built-in styles. Two functions turn stored style names back into PenStyle values. Every
 * lookup goes through spec, so any style missing from the map throws instead of falling back.
 * Migration maps null, empty or unknown names to PEN and the older "HIGHLIGHTER" name to MARKER.
 */
package com.jalvidor.livenote.handwriting

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.R
import com.jalvidor.livenote.editElement.PenStyle

object PenStyleSpec {
    /**
     * In every entry below, defaultWidth lies inside minWidth..maxWidth, and for PENCIL and
     * MONOLINE it equals minWidth.
     */
    data class Spec(
        val defaultWidth: Float,
        val minWidth: Float,
        val maxWidth: Float,
        val defaultColor: Color,
        val defaultOpacity: Float,
        val displayName: String,
        @DrawableRes val iconRes: Int,
        val presetId: String,
    )

    /**
     * Each presetId is distinct across the seven entries. Kotlin builds this map once, on the
     * object's first use.
     */
    private val specs: Map<PenStyle, Spec> = mapOf(
        PenStyle.PENCIL to Spec(
            defaultWidth = 2.4f,
            minWidth = 2.4f,
            maxWidth = 16.0f,
            defaultColor = Color(0xFF808080),
            defaultOpacity = 1.0f,
            displayName = "铅笔",
            iconRes = R.drawable.sf_pencil,
            presetId = "pencil",
        ),
        PenStyle.PEN to Spec(
            defaultWidth = 2.68f,
            minWidth = 0.88f,
            maxWidth = 25.7f,
            defaultColor = Color.Black,
            defaultOpacity = 1.0f,
            displayName = "钢笔",
            iconRes = R.drawable.sf_pen_tip,
            presetId = "pen",
        ),
        PenStyle.MARKER to Spec(
            defaultWidth = 20.6f,
            minWidth = 7.5f,
            maxWidth = 60.0f,
            defaultColor = Color(0xFFF2C94C),
            defaultOpacity = 0.35f,
            displayName = "荧光笔",
            iconRes = R.drawable.sf_highlighter,
            presetId = "marker",
        ),
        PenStyle.MONOLINE to Spec(
            defaultWidth = 0.5f,
            minWidth = 0.5f,
            maxWidth = 4.0f,
            defaultColor = Color.Black,
            defaultOpacity = 1.0f,
            displayName = "单线笔",
            iconRes = R.drawable.sf_monoline,
            presetId = "monoline",
        ),
        PenStyle.FOUNTAIN_PEN to Spec(
            defaultWidth = 4.0f,
            minWidth = 1.5f,
            maxWidth = 14.0f,
            defaultColor = Color.Black,
            defaultOpacity = 1.0f,
            displayName = "书法笔",
            iconRes = R.drawable.sf_fountainpen_tip,
            presetId = "fountainPen",
        ),
        PenStyle.WATERCOLOR to Spec(
            defaultWidth = 40.0f,
            minWidth = 10.0f,
            maxWidth = 80.0f,
            defaultColor = Color(0xFF2F80ED),
            defaultOpacity = 0.45f,
            displayName = "水彩",
            iconRes = R.drawable.sf_watercolor,
            presetId = "watercolor",
        ),
        PenStyle.CRAYON to Spec(
            defaultWidth = 30.0f,
            minWidth = 10.0f,
            maxWidth = 50.0f,
            defaultColor = Color(0xFFEB5757),
            defaultOpacity = 0.75f,
            displayName = "蜡笔",
            iconRes = R.drawable.sf_crayon,
            presetId = "crayon",
        ),
    )

    /**
     * getValue throws NoSuchElementException for a style absent from the map rather than returning
     * null.
     */
    fun spec(style: PenStyle): Spec = specs.getValue(style)

    fun defaultWidth(style: PenStyle): Float = spec(style).defaultWidth

    /**
     * Bounds come straight from the spec, so MARKER gives 7.5..60.0, ready for coerceIn when
     * clamping a chosen width.
     */
    fun widthRange(style: PenStyle): ClosedFloatingPointRange<Float> =
        spec(style).minWidth..spec(style).maxWidth

    @DrawableRes
    fun iconRes(style: PenStyle): Int = spec(style).iconRes

    /** 内置笔型的顺序。 */
    val builtInStyles: List<PenStyle> = listOf(
        PenStyle.PENCIL,
        PenStyle.PEN,
        PenStyle.MARKER,
        PenStyle.MONOLINE,
        PenStyle.FOUNTAIN_PEN,
        PenStyle.WATERCOLOR,
        PenStyle.CRAYON,
    )

    // 旧数据中的 HIGHLIGHTER 映射为 MARKER
    fun migrateStrokeStyle(raw: String?): PenStyle = when (raw) {
        // Null and empty input both give PEN before valueOf is tried.
        null, "" -> PenStyle.PEN
        "HIGHLIGHTER" -> PenStyle.MARKER
        else -> try {
            // valueOf matches the exact enum name and is case-sensitive. So "pen" is not PEN; it
            // throws and lands in the catch below.
            PenStyle.valueOf(raw)
        } catch (_: Exception) {
            // Any name that is not an enum constant becomes PEN, so unknown stored styles load as
            // a pen instead of failing.
            PenStyle.PEN
        }
    }

    /**
     * As in migrateStrokeStyle, "MARKER" is kept as MARKER here. Only "HIGHLIGHTER" is renamed.
     */
    fun migratePresetStyle(raw: String?): PenStyle = when (raw) {
        // Gives the same result as migrateStrokeStyle for every input: null or empty to PEN,
        // "HIGHLIGHTER" to MARKER, exact names to themselves and anything else to PEN.
        null, "" -> PenStyle.PEN
        "HIGHLIGHTER" -> PenStyle.MARKER
        else -> try {
            PenStyle.valueOf(raw)
        } catch (_: Exception) {
            PenStyle.PEN
        }
    }
}
