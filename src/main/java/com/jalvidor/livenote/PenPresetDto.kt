/*
 * Persists pen presets and the selected pen id in private SharedPreferences, with the whole preset
 * list stored as one JSON string. Presets are flattened into a DTO on save and rebuilt on load,
 * where built-in status is worked out again by matching ids against the current built-in list.
 * Until a list has been saved, loading yields the built-in defaults.
 */
package com.jalvidor.livenote

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvidor.livenote.editElement.PenPreset
import com.jalvidor.livenote.handwriting.PenStyleSpec

/**
 * Stored shape of a preset: style as its name string and color as a packed ARGB int, so Gson
 * handles only primitives; isBuiltIn is not stored.
 */
private data class PenPresetDto(
    val id: String,
    val name: String,
    val style: String,
    val color: Int,
    val width: Float,
    val opacity: Float
)

/**
 * 画笔预设的唯一存储：整张预设列表与当前画笔 id。
 * 内置预设按 id 识别（[PenStyleSpec] 的 presetId）。
 */
object BrushSettingsPrefs {
    private const val PREFS_NAME = "brush_settings"
    private const val KEY_PEN_PRESETS = "pen_presets"
    private const val KEY_CURRENT_PEN_ID = "current_pen_id"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 内置笔型的默认预设，顺序同 [PenStyleSpec.builtInStyles]。 */
    fun builtInPenPresets(): List<PenPreset> = PenStyleSpec.builtInStyles.map { style ->
        val spec = PenStyleSpec.spec(style)
        PenPreset(
            id = spec.presetId,
            name = spec.displayName,
            style = style,
            color = spec.defaultColor,
            width = spec.defaultWidth,
            opacity = spec.defaultOpacity,
            isBuiltIn = true,
        )
    }

    fun savePenPresets(context: Context, presets: List<PenPreset>) {
        val dtos = presets.map { PenPresetDto(it.id, it.name, it.style.name, it.color.toArgb(), it.width, it.opacity) }
        prefs(context).edit().putString(KEY_PEN_PRESETS, Gson().toJson(dtos)).apply()
    }

    /** 读取保存的列表；从未保存时返回内置预设。 */
    fun loadPenPresets(context: Context): List<PenPreset> {
        // A missing key gives the built-in defaults, while a saved empty list ("[]") loads as
        // empty.
        val json = prefs(context).getString(KEY_PEN_PRESETS, null) ?: return builtInPenPresets()
        val dtos: List<PenPresetDto> = Gson().fromJson(json, object : TypeToken<List<PenPresetDto>>() {}.type)
        // isBuiltIn is set by whether the stored id is among today's built-in ids, not by saved
        // data.
        val builtInIds = builtInPenPresets().map { it.id }.toSet()
        return dtos.map {
            PenPreset(
                id = it.id,
                name = it.name,
                style = PenStyleSpec.migratePresetStyle(it.style),
                color = Color(it.color),
                width = it.width,
                opacity = it.opacity,
                isBuiltIn = it.id in builtInIds,
            )
        }
    }

    fun saveCurrentPenId(context: Context, penId: String) {
        prefs(context).edit().putString(KEY_CURRENT_PEN_ID, penId).apply()
    }

    /**
     * Falls back to "pen" when nothing was saved; the id is not checked against the loaded
     * presets.
     */
    fun loadCurrentPenId(context: Context): String =
        prefs(context).getString(KEY_CURRENT_PEN_ID, null) ?: "pen"
}

/**
 * Stores the custom presets in the same list as [BrushSettingsPrefs.savePenPresets], after the
 * built-in presets at their defaults.
 */
fun saveCustomPenPresets(context: Context, presets: List<PenPreset>) {
    // Replaces the whole stored list, so built-ins return to their defaults and earlier custom
    // presets not passed in are dropped.
    BrushSettingsPrefs.savePenPresets(context, BrushSettingsPrefs.builtInPenPresets() + presets)
}
