/*
 * Enumerates two automatic page-flip modes: PerPageEase and GlobalProfile.
 */
package com.jalvidor.livenote

enum class AutoFlipMode {
    PerPageEase,
    GlobalProfile
}
