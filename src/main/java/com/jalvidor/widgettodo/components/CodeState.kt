package com.jalvidor.widgettodo.components

/**
 * Top-level private, so only code in this file can name these states.
 */
private enum class CodeState {
    ENTERED, INPUTTING, PENDING
}
