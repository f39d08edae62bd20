/*
 * Draws one fixed white label, 我不同意并退出, as the content of a disagree button.
 */
package com.jalvidor.widgettodo.instruction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.component.StyledText

/**
 * 拒绝协议按钮内容
 */
object DisagreeButtonContent {

    /**
     * Because it is a RowScope operator extension, callers write DisagreeButtonContent() inside a
     * RowScope lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        StyledText(
            text = "我不同意并退出",
            color = Color.White
        )
    }
}
