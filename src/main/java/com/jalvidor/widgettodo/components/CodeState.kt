package com.jalvidor.widgettodo.components

/**
 * The state of one box of VerificationCodeTextField: digit entered, being typed into, or pending.
 */
internal enum class CodeState {
    ENTERED, INPUTTING, PENDING
}
