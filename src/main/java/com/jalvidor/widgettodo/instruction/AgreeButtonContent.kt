/*
 * Draws one fixed white label, 我同意, as the content of an agree button.
 */
package com.jalvidor.widgettodo.instruction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.component.StyledText

/**
 * 同意协议按钮内容
 */
object AgreeButtonContent {

    /**
     * As an operator extension on RowScope, AgreeButtonContent() is called directly inside a
     * RowScope lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        StyledText(
            text = "我同意",
            color = Color.White
        )
    }
}
