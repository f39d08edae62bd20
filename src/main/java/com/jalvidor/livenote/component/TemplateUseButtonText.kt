/*
 * Renders the localized "use template" label as fixed-color 14sp text, for placing inside a
 * button's row content.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R

/**
 * The RowScope receiver limits calls to row content, such as a button's lambda; the color is
 * hard-coded and does not follow the theme.
 */
@Composable
fun RowScope.TemplateUseButtonText() = Text(
    text = stringResource(R.string.template_use),
    color = Color(0xFF2196F3),
    fontSize = 14.sp,
)
