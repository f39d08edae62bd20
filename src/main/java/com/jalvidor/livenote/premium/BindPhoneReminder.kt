/*
 * Shows a fixed-size white card asking the user to bind their payment to a phone number, so paid
 * access can be restored after changing phones. Below the message sit a "later" button and a "bind
 * now" button. The caller supplies only the bind action; the "later" button is given an empty
 * handler.
 */
package com.jalvidor.livenote.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.component.StyledText
import com.jalvidor.livenote.component.StyledTextButton
import com.jalvidor.livenote.ui.theme.FixedPanelColors

@Composable
fun BindPhoneReminder(action: () -> Unit) {

    // This dims the secondary button's accent background relative to the primary one.
    val alpha = 0.8f
    // The card is fixed at 240×145 dp, so the message and button row must fit within it after 15
    // dp padding. Clipping comes before background so the white fill takes the rounded corners.
    Column(
        modifier = Modifier
            .width(240.dp)
            .height(145.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White)
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        StyledText(
            text = "您现在可以绑定付费信息到您的手机号码，方便更换手机时恢复付费权限",
            fontSize = 12f,
            color = Color.Gray
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            StyledTextButton(text = "以后再说", backgroundColor = FixedPanelColors.accent.copy(alpha = alpha)) { }
            Spacer(Modifier.width(8.dp))
            // Only this button invokes the caller's action.
            StyledTextButton(text = "现在绑定", textColor = Color.White, backgroundColor = FixedPanelColors.accent, action = action)
        }
    }
}

/**
 * The preview passes a no-op action, since a real handler isn't needed to render.
 */
@Preview
@Composable
fun BindPhoneReminderPreview() {
    BindPhoneReminder {}
}
