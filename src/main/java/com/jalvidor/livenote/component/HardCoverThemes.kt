/*
 * Keeps a fixed list of cover themes, each built from a name and two colors, and offers lookup by
 * name or a random pick.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.Color

object HardCoverThemes {
    val themes: List<CoverTheme> = listOf(
        CoverTheme("brow", Color(0xFF2F3B59), Color(0xFF2F3B59)),
        CoverTheme("vintage", Color(0xFFF9EBC8), Color(0xFFA0BCC2)),
        CoverTheme("reto", Color(0xFFE26868), Color(0xFFD8D9CF)),
        CoverTheme("neon", Color(0xFFFBFD6D), Color(0xFF998CEB)),
        CoverTheme("gold", Color(0xFF2B2B28), Color(0xFFF8F8F8)),
        CoverTheme("light", Color(0xFF8EC3B0), Color(0xFFDEF5E5)),
        CoverTheme("dark", Color(0xFFFFE3D8), Color(0xFF595B83)),
        CoverTheme("warm", Color(0xFFB2A4FF), Color(0xFFFFF9CA))
    )

    fun byKey(key: String): CoverTheme? {
        // Matching ignores case; the first matching theme wins, and the result is null when no
        // theme matches.
        return themes.firstOrNull { it.name.equals(key, true) }
    }

    fun ramdomCover(): String {
        // Returns "THEME:" followed by the name of a uniformly chosen theme.
        return "THEME:${themes[(0 until themes.size).random()].name}"
    }
}
