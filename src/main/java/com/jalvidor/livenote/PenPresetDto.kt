package com.jalvidor.livenote

/**
 * Equality, hashing and copy() cover all six fields, including color and opacity.
 */
private data class PenPresetDto(
    val id: String,
    val name: String,
    val style: String,
    val color: Int,
    val width: Float,
    val opacity: Float
)
