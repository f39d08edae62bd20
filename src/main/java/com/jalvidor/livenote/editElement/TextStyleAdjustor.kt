/*
 * Renders a text-style editing panel for one EditableElement. It has a bottom toolbar with a color
 * swatch, a font name, a font-size stepper and an alignment button, plus one optional picker row
 * above it and an optional save-as-default button at the top. The panel keeps no copy of the
 * element: every edit builds a modified copy with element.copy and hands it to onUpdate, so the
 * change only shows once the caller passes the new element back in. Three remembered flags decide
 * which picker row is open, and the toolbar handlers keep at most one of them true. The private
 * rows and TextAlignButton only draw choices and report the picked value upward.
 */
package com.jalvidor.livenote.editElement

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.data.TextStyle

/**
 * Reads element fresh on each recomposition and reports edits only through onUpdate, so callers
 * must store the returned copy and recompose with it. defaultTextStyle drives the "is default"
 * highlight, and a null onSaveAsDefault hides the save button entirely.
 */
@Composable
fun TextStyleAdjustor(
    element: EditableElement,
    onUpdate: (EditableElement) -> Unit,
    modifier: Modifier = Modifier,
    // 当前默认样式
    defaultTextStyle: TextStyle? = null,
    // 保存为默认样式的回调
    onSaveAsDefault: ((TextStyle) -> Unit)? = null,
) {
    // 调整面板状态
    var showColorPicker by remember { mutableStateOf(false) }
    // These flags, together with showColorPicker above, survive recomposition through remember but
    // are not keyed on element. An open picker therefore stays open when a different element is
    // passed in.
    var showFontPicker by remember { mutableStateOf(false) }
    var showAlignPicker by remember { mutableStateOf(false) }

    // 判断当前样式是否为默认样式
    val isCurrentStyleDefault = if (defaultTextStyle == null) {
        // With no default style to compare against, the current style is never treated as the
        // default, so the button always offers to save.
        false
    } else {
        // All four fields must match by plain equality. fontSize is compared exactly, so 16f
        // matches only 16f, and a color that differs in any channel makes the style non-default.
        val result = element.fontSize == defaultTextStyle.fontSize &&
                element.fontColor == defaultTextStyle.fontColor &&
                element.textAlign == defaultTextStyle.textAlign &&
                element.safeFontFamily == defaultTextStyle.fontFamily

        // Debug logging only; it runs on every recomposition where a default style is present.
        Log.d("TextStyle", "Checking if current is default: $result")
        Log.d(
            "TextStyle",
            "Default: fontSize=${defaultTextStyle.fontSize}, color=${defaultTextStyle.fontColor}, font=${defaultTextStyle.fontFamily}"
        )
        Log.d(
            "TextStyle",
            "Current: fontSize=${element.fontSize}, color=${element.fontColor}, font=${element.safeFontFamily}"
        )
        // The boolean is computed once per composition and captured by the click handler below, so
        // a tap acts on the value from the latest recomposition.
        result
    }

    // Children stack top to bottom: the save button row, then whichever picker row is open, then
    // the toolbar, so an open picker appears directly above the toolbar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Transparent)
            .padding(horizontal = 12.dp)
    ) {
        // 顶部：保存为默认按钮（只在回调不为空时显示）
        if (onSaveAsDefault != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.End
            ) {
                // The button doubles as a status badge: when the style already matches the
                // default, its background, label and weight change and clicks do nothing.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (isCurrentStyleDefault) {
                                Color(0xFF4CAF50) // 默认时显示绿色
                            } else {
                                Color.White // 非默认时显示白色
                            }
                        )
                        .clickable {
                            Log.d("TextStyle", "Button clicked, isDefault: $isCurrentStyleDefault")
                            // This guard makes repeat taps harmless: once the style equals the
                            // default, tapping does not call onSaveAsDefault again.
                            if (!isCurrentStyleDefault) {
                                // The new default is built from the element's current values using
                                // safeFontFamily, the same name the toolbar shows and the default
                                // check compares.
                                val newDefaultStyle = TextStyle(
                                    fontSize = element.fontSize,
                                    fontColor = element.fontColor,
                                    textAlign = element.textAlign,
                                    fontFamily = element.safeFontFamily
                                )
                                Log.d("TextStyle", "Saving as default: $newDefaultStyle")
                                // The button only switches to its default look after the caller
                                // passes the saved style back in as defaultTextStyle.
                                onSaveAsDefault(newDefaultStyle)
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = if (isCurrentStyleDefault) {
                            // Both labels come from string resources and switch on the same flag
                            // as the background and text colors.
                            stringResource(R.string.default_style)
                        } else {
                            stringResource(R.string.save_as_default_style)
                        },
                        fontSize = 12.sp,
                        color = if (isCurrentStyleDefault) {
                            Color.White // 默认时白色文字
                        } else {
                            Color.Black // 非默认时黑色文字
                        },
                        fontWeight = if (isCurrentStyleDefault) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        // 颜色选择面板（在按钮栏上方）
        if (showColorPicker) {
            // Picking a color only reports a copy; the row stays open, so several colors can be
            // tried in a row.
            ColorPickerRow(
                selectedColor = element.fontColor,
                onColorSelected = { color ->
                    onUpdate(element.copy(fontColor = color))
                },
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // 字体选择面板
        if (showFontPicker) {
            // The picker compares against safeFontFamily, so the highlighted chip matches the name
            // printed in the toolbar button.
            FontPickerRow(
                selectedFont = element.safeFontFamily,
                onFontSelected = { font ->
                    onUpdate(element.copy(fontFamily = font))
                },
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // 对齐选择面板
        if (showAlignPicker) {
            // Only Start, Center and End are offered; any other alignment value leaves all three
            // buttons unselected.
            AlignPickerRow(
                selectedAlign = element.textAlign,
                onAlignSelected = { align ->
                    onUpdate(element.copy(textAlign = align))
                },
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // 底部主导航栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // The fixed order, left to right, is the color swatch, font button and size stepper,
            // then a weighted spacer that pushes the alignment button to the far right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. 颜色选择器（紧凑的圆形按钮）
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(element.fontColor)
                        .border(1.dp, Color.Gray, CircleShape)
                        .clickable {
                            // Toggling opens or closes this panel, and opening it clears the other
                            // two flags, so at most one picker row is visible. Closing it leaves
                            // the others untouched because they are already false.
                            showColorPicker = !showColorPicker
                            if (showColorPicker) {
                                showFontPicker = false
                                showAlignPicker = false
                            }
                        }
                )

                // 2. 字体选择器（紧凑的按钮）
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFE0E0E0))
                        .clickable {
                            // Applies the same exclusivity rule as the color swatch, here for the
                            // font picker.
                            showFontPicker = !showFontPicker
                            if (showFontPicker) {
                                showColorPicker = false
                                showAlignPicker = false
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    // maxLines = 1 keeps a long font name from wrapping and growing the toolbar's
                    // height.
                    Text(
                        text = element.safeFontFamily, // 显示实际字体名称
                        color = Color.Black,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                }

                // 3. 字号调整（紧凑布局）
                Row(
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each tap lowers the size by 2 and clamps it at 8: 12 becomes 10, and 9
                    // becomes 7, which is raised to 8. A size already under 8, such as 5, is also
                    // raised to 8 because the clamp applies after subtracting.
                    IconButton(
                        onClick = {
                            val newSize = (element.fontSize - 2).coerceAtLeast(8f)
                            onUpdate(element.copy(fontSize = newSize))
                        },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.text_minus),
                            contentDescription = stringResource(R.string.text_minus),
                            modifier = Modifier.size(16.dp),
                            tint = Color.Black
                        )
                    }

                    // toInt truncates toward zero, so 13.5 shows as 13. The fixed 28dp width keeps
                    // the stepper from shifting as the digit count changes.
                    Text(
                        text = "${element.fontSize.toInt()}",
                        color = Color.Black,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(28.dp)
                    )

                    // Each tap adds 2 and clamps the result at 72: 70 becomes 72, and 71 gives 73,
                    // which is lowered to 72.
                    IconButton(
                        onClick = {
                            val newSize = (element.fontSize + 2).coerceAtMost(72f)
                            onUpdate(element.copy(fontSize = newSize))
                        },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.text_plus),
                            contentDescription = stringResource(R.string.text_plus),
                            modifier = Modifier.size(16.dp),
                            tint = Color.Black
                        )
                    }
                }

                // weight(1f) takes all leftover row width, so the alignment button sits at the
                // right edge whatever the font name's length.
                Spacer(modifier = Modifier.weight(1f))

                // 4. 文本对齐选择器（紧凑的图标按钮）
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFFE0E0E0))
                        .clickable {
                            // Applies the same exclusivity rule, here for the alignment picker.
                            showAlignPicker = !showAlignPicker
                            if (showAlignPicker) {
                                showColorPicker = false
                                showFontPicker = false
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // 根据当前选中的对齐方式显示对应图标
                    val alignIconRes = when (element.textAlign) {
                        // Only the three offered alignments have their own icon. Any other value,
                        // such as Justify, Left or Right, falls back to the left icon.
                        TextAlign.Start -> R.drawable.text_alignleft
                        TextAlign.Center -> R.drawable.text_aligncenter
                        TextAlign.End -> R.drawable.text_alignright
                        else -> R.drawable.text_alignleft
                    }

                    Icon(
                        painter = painterResource(alignIconRes),
                        contentDescription = stringResource(R.string.text_align),
                        modifier = Modifier.size(20.dp),
                        tint = Color.Black
                    )
                }
            }
        }
    }
}

// 文本对齐按钮子组件
@Composable
private fun TextAlignButton(
    align: TextAlign,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Uses the same mapping as the toolbar icon, with the left icon as the fallback.
    val iconRes = when (align) {
        TextAlign.Start -> R.drawable.text_alignleft
        TextAlign.Center -> R.drawable.text_aligncenter
        TextAlign.End -> R.drawable.text_alignright
        else -> R.drawable.text_alignleft
    }

    // Selection is shown only by background color and icon tint; the click just forwards to
    // onClick, and the caller decides which value to report.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (isSelected) Color(0xFF2196F3) else Color(0xFFE0E0E0))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = "",
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(if (isSelected) Color.White else Color.Black)
        )
    }
}

// 颜色选择器行
@Composable
private fun ColorPickerRow(
    selectedColor: Color,
    onColorSelected: (Color) -> Unit,
    modifier: Modifier = Modifier
) {
    // There are twelve fixed swatches, shown in list order. Selection is found by Color equality,
    // so an element color not in this list highlights none of them.
    val colors = listOf(
        Color.Black, Color.White, Color(0xFFFFA500), Color.Red,
        Color(0xFF888888), Color(0xFF2196F3), Color(0xFF4CAF50), Color(0xFFFF9800),
        Color(0xFF9C27B0), Color(0xFF00BCD4), Color(0xFFFFEB3B), Color(0xFFE91E63)
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFF5F5F5), RoundedCornerShape(12.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The scroll state lives only while this row is composed, so closing and reopening the
        // picker starts the swatches scrolled back to the beginning.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            colors.forEach { color ->
                val isSelected = selectedColor == color
                // The selected swatch gets a 3dp colored ring, while the others keep a 1dp gray
                // ring. A click reports the swatch color without checking whether it is already
                // selected.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(
                            if (isSelected) 3.dp else 1.dp,
                            if (isSelected) Color(0xFF2196F3) else Color.Gray,
                            CircleShape
                        )
                        .clickable { onColorSelected(color) }
                )
            }
        }
    }
}

// 字体选择器行
@Composable
private fun FontPickerRow(
    selectedFont: String,
    onFontSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Unlike the color row, this wrapper draws no background, so the chips sit directly on
    // whatever lies behind the panel.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each entry from getAvailableFonts is destructured, and only its first component, the
            // name, is used. That name is compared with selectedFont, reported on click and
            // resolved again for the preview.
            FontFamilyHelper.getAvailableFonts().forEach { (fontName, _) ->
                val isSelected = selectedFont == fontName
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isSelected) Color(0xFF2196F3) else Color.White)
                        .border(
                            if (isSelected) 2.dp else 1.dp,
                            if (isSelected) Color(0xFF2196F3) else Color.Gray,
                            RoundedCornerShape(6.dp)
                        )
                        .clickable { onFontSelected(fontName) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Each chip renders its own name in the font that
                    // FontFamilyHelper.getFontFamily returns for that name, giving a preview of
                    // each choice.
                    Text(
                        text = fontName,
                        color = if (isSelected) Color.White else Color.Black,
                        fontSize = 13.sp,
                        fontFamily = FontFamilyHelper.getFontFamily(fontName)
                    )
                }
            }
        }
    }
}

// 对齐选择器行
@Composable
private fun AlignPickerRow(
    selectedAlign: TextAlign,
    onAlignSelected: (TextAlign) -> Unit,
    modifier: Modifier = Modifier
) {
    // Arrangement.End right-aligns the compact button group above the alignment button at the
    // right end of the toolbar.
    Row(
        modifier = modifier
            .fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .background(Color(0xFFF5F5F5), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each button compares its own fixed alignment with selectedAlign, so at most one
                // is highlighted, and each reports that fixed value on click.
                TextAlignButton(
                    align = TextAlign.Start,
                    isSelected = selectedAlign == TextAlign.Start,
                    onClick = { onAlignSelected(TextAlign.Start) }
                )
                TextAlignButton(
                    align = TextAlign.Center,
                    isSelected = selectedAlign == TextAlign.Center,
                    onClick = { onAlignSelected(TextAlign.Center) }
                )
                TextAlignButton(
                    align = TextAlign.End,
                    isSelected = selectedAlign == TextAlign.End,
                    onClick = { onAlignSelected(TextAlign.End) }
                )
            }
        }
    }
}
