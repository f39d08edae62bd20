/*
 * Supplies two-color gradient pairs for project covers from a fixed palette. A pair is picked by
 * an index that wraps around the palette, or by a project name that is trimmed, lowercased and
 * hashed, so a given name always maps to the same pair.
 */
package com.jalvidor.livenote.data

import android.util.Log
import androidx.compose.ui.graphics.Color

// 专业的渐变配色
object CoverGenerator {
    /**
     * Indexes and name hashes resolve to positions in this list, so reordering or resizing it
     * changes which pair a given index or name gets.
     */
    private val gradientPairs = listOf(
        Color(0xFF667EEA) to Color(0xFF764BA2),
        Color(0xFFF093FB) to Color(0xFFF5576C),
        Color(0xFF4FACFE) to Color(0xFF00F2FE),
        Color(0xFF43E97B) to Color(0xFF38F9D7),
        Color(0xFFFA709A) to Color(0xFFFEE140),
        Color(0xFFA8EDEA) to Color(0xFFFED6E3),
        Color(0xFFFF9A9E) to Color(0xFFFECFEF),
        Color(0xFFFFECD2) to Color(0xFFFCB69F),
        Color(0xFFA8CABA) to Color(0xFF5D4E75),
        Color(0xFFFF9A9E) to Color(0xFFFAD0C4),

        Color(0xFFA8EDEA) to Color(0xFFFED6E3),
        Color(0xFFFF9A9E) to Color(0xFFFECFEF),
        Color(0xFFFFECD2) to Color(0xFFFCB69F),

        Color(0xFF667EEA) to Color(0xFF764BA2),
        Color(0xFFF093FB) to Color(0xFFF5576C),
        Color(0xFF4FACFE) to Color(0xFF00F2FE),
        Color(0xFF43E97B) to Color(0xFF38F9D7),
        Color(0xFFFA709A) to Color(0xFFFEE140),
        Color(0xFFA8EDEA) to Color(0xFFFED6E3),
        Color(0xFFFF9A9E) to Color(0xFFFECFEF),
        Color(0xFFFFECD2) to Color(0xFFFCB69F),
        Color(0xFFA8CABA) to Color(0xFF5D4E75),
        Color(0xFFFF9A9E) to Color(0xFFFAD0C4),
        Color(0xFFA8EDEA) to Color(0xFFFED6E3),
        Color(0xFFFF9A9E) to Color(0xFFFECFEF),
        Color(0xFFFFECD2) to Color(0xFFFCB69F),
    )

    fun gradientCount(): Int {
        return gradientPairs.size
    }

    /**
     * Accepts any Int, negatives included; an empty palette would fall back to gray and dark gray.
     */
    fun getColorsByIndex(index: Int): Pair<Color, Color> {
        val size = gradientPairs.size
        if (size == 0) return Color.Gray to Color.DarkGray
        // Kotlin % keeps the dividend's sign, so adding size repairs negatives: with size 26,
        // index -3 gives (-3 + 26) % 26 = 23, and 27 gives 1.
        val normalizedIndex = (index % size + size) % size
        return gradientPairs[normalizedIndex]
    }

    fun randomIndex(): Int {
        return (0 until gradientPairs.size).random()
    }

    /**
     * Encodes a random palette slot as STYLE:GRADIENT:<n>.
     */
    fun ramdomCover(): String {
        return "STYLE:GRADIENT:${randomIndex()}"
    }

    /**
     * Uses the same wrap as getColorsByIndex, keyed by the name's hash, so "Notes " and "notes"
     * share a pair; each lookup is logged at debug level.
     */
    fun getCoverColorsByName(projectName: String): Pair<Color, Color> {
        val normalizedName = projectName.trim().lowercase()
        val size = gradientPairs.size
        val hashCode = normalizedName.hashCode()
        val index = (hashCode % size + size) % size
        Log.d("CoverGenerator", "Index=$index, name=$normalizedName, hash=$hashCode, size=$size")
        return gradientPairs[index]
    }
}
