package com.jalvidor.widgettodo.instruction

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalvidor.livenote.R
import com.jalvidor.livenote.component.StyledText
import com.jalvidor.livenote.ui.theme.FixedPanelColors

/**
 * onAgree carries two meanings: null means the user pressed agree, while a non-null AgreementCase
 * means a link in the notice was tapped, which is not acceptance.
 */
@Composable
internal fun PrivacyAndPermissionScreen(onAgree: (AgreementCase?) -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(FixedPanelColors.background)
            .fillMaxWidth()
            .padding(15.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // LocalContext can only be read during composition, so it is captured here for use inside
        // the non-composable decline click handler.
        val context = LocalContext.current
        StyledText(text = stringResource(id = R.string.privacy_notice_title), color = FixedPanelColors.accent)
        Spacer(modifier = Modifier.height(10.dp))
        AnnotatedClickableText(onClick = { onAgree(it) })
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Declining records nothing. It only launches the home screen, and this screen stays
            // underneath, so it shows again on return.
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray),
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    val intent = Intent().apply {
                        action = Intent.ACTION_MAIN
                        addCategory(Intent.CATEGORY_HOME)
                    }
                    ContextCompat.startActivity(context, intent, null)
                }
            ) {
                Text(text = stringResource(id = R.string.privacy_not_agree))
            }
            Spacer(modifier = Modifier.width(10.dp))
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = FixedPanelColors.accent),
                shape = RoundedCornerShape(8.dp),
                onClick = { onAgree(null) }
            ) {
                Text(text = stringResource(id = R.string.privacy_agree))
            }
        }
    }
}

@Composable
fun AnnotatedClickableText(onClick: (AgreementCase) -> Unit) {
    val annotatedString = buildAnnotatedString {
        withStyle(style = SpanStyle(color = Color.Gray)) {
            append("我们尊重并保护所有使用我们的用户的隐私。在您使用我们的应用前，请您仔细阅读我们的")
        }

        pushStringAnnotation(tag = "Privacy", annotation = "Privacy")
        withStyle(style = SpanStyle(color = Color.Blue)) {
            append("隐私政策")
        }
        // pop ends the "Privacy" annotation here. Without it, the annotation would run to the end
        // of the text and the trailing gray sentence would also open the policy.
        pop()

        withStyle(style = SpanStyle(color = Color.Gray)) {
            append("，了解你的用户权益及相关数据的处理办法")
        }

    }

    // offset is a character index. Querying the range offset..offset returns only annotations
    // covering that character, so taps on plain gray text match nothing and call nothing.
    ClickableText(
        text = annotatedString,
        onClick = { offset ->
            // 处理链接点击
            annotatedString.getStringAnnotations("Privacy", offset, offset)
                .firstOrNull()
                ?.let {
                    onClick(AgreementCase.Privacy)
                    Log.d("Clicked", it.item)
                }

            annotatedString.getStringAnnotations("Agreement", offset, offset)
                .firstOrNull()
                ?.let {
                    onClick(AgreementCase.Agreement)
                    Log.d("Clicked", it.item)
                }
        }
    )
}

@Preview
@Composable
fun PrivacyPreview() {
    PrivacyAndPermissionScreen(onAgree = {})
}
