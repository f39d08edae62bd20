/*
 * Builds a Compose dialog that takes a mainland mobile number, requests an SMS code for it and
 * then verifies that code. One remembered smsState value drives the whole screen: None shows an
 * editable number and a send button, Sending shows a spinner, Sended shows a 60-second countdown
 * plus the code field, and Validating or FetchUserInfo add a spinner with a status line. The
 * number is checked locally by checkPhoneNum before any request. The request steps run as
 * coroutines from the composable's scope, and each one is handed smsState so it can move the flow
 * on. CountDownTimerView puts the state back to None when time runs out, so a new code can be
 * requested.
 */
package com.jalvidor.livenote.premium

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.component.AppStyle
import com.jalvidor.livenote.component.StyledText
import com.jalvidor.livenote.component.StyledTextButton
import com.jalvidor.livenote.ui.theme.FixedPanelColors
import com.jalvidor.widgettodo.SpinningProgressBar
import com.jalvidor.widgettodo.components.VerificationCodeTextField
import java.util.regex.Pattern
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders the phone-binding card. The model defaults to PremiumViewModel, and exit is passed
 * through to bindPhone, whose isCancel flag tells the caller how the dialog ended.
 */
@Composable
fun BindPhoneView(
    model: PremiumViewModel = PremiumViewModel,
    bindScene: BindPhoneScene,
    exit: (isCancel: Boolean) -> Unit,
) {
    // The raw text typed by the user. It is not trimmed, so stray spaces make checkPhoneNum reject
    // it.
    val phoneNumber = remember { mutableStateOf("") }
    // The single source of truth for which controls and spinners are shown; every branch below
    // reads it.
    val smsState = remember { mutableStateOf(SMSState.None) }
    // Set true ten seconds into the countdown and reset when it ends.
    val freeVerify = remember { mutableStateOf(false) }
    // Coroutines launched here are tied to this composition and are cancelled if the dialog leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // Wraps bindPhone in a launch on the same scope so it can be handed to verifyPhoneCode as a
    // plain callback taking the phone string.
    val bindPhoneFunc = { phone: String ->
        scope.launch { bindPhone(model, phone, exit, smsState, bindScene) }
    }
    // An empty string means no error; any non-empty value is shown in red at the bottom.
    val errMsg = remember { mutableStateOf("") }

    // Fixed height with a width cap, so the card does not stretch on tablets.
    val modifier = Modifier
        .height(240.dp)
        .widthIn(max = 400.dp)
    Box(
        modifier = modifier
            .clip(shape = RoundedCornerShape(15.dp))
            .background(Color.White)
    ) {
        Column(
            modifier = Modifier
                .background(Color.White)
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            StyledText(text = "验证手机号", fontSize = 18f, color = FixedPanelColors.accent)
            Spacer(modifier = Modifier.height(5.dp))
            StyledText(
                text = "手机号仅用于记录支付信息",
                fontSize = 12f,
                color = Color.Gray
            )
            Spacer(modifier = Modifier.height(5.dp))
            Row(
                modifier = Modifier.padding(0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StyledText(text = "+86", fontSize = 18f, color = Color.Black)
                Spacer(modifier = Modifier.width(10.dp))
                Column(
                    modifier = Modifier.weight(0.1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Spacer(modifier = Modifier.height(5.dp))
                    // The number is editable only in None, which freezes it once a code has been
                    // requested for it. Each edit also clears errMsg.
                    BasicTextField(
                        value = phoneNumber.value,
                        onValueChange = {
                            phoneNumber.value = it
                            errMsg.value = ""
                        },
                        enabled = smsState.value == SMSState.None,
                        readOnly = false,
                        textStyle = TextStyle(
                            color = FixedPanelColors.textPrimary,
                            fontSize = 18.sp,
                            fontFamily = AppStyle.textFont
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        ),
                        singleLine = true,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Divider(
                        modifier = Modifier.background(color = FixedPanelColors.textPrimary),
                    )
                }
                Spacer(modifier = Modifier.width(5.dp))
                // Only None, Sending and Sended have a control beside the number; other states
                // show nothing there.
                when (smsState.value) {
                    SMSState.None -> StyledTextButton(
                        text = "发送验证码",
                        backgroundColor = FixedPanelColors.accent,
                        textColor = Color.White,
                    ) {
                        // Sending moves to Sending before the coroutine starts, so the button
                        // disappears at once and cannot be tapped twice.
                        if (checkPhoneNum(phoneNumber.value)) {
                            smsState.value = SMSState.Sending
                            val param = mapOf("phoneNumber" to phoneNumber.value)
                            scope.launch { sendVerifyCode(param, smsState) }
                        } else {
                            // A failed local check leaves smsState at None, so the user can edit
                            // the number and try again.
                            errMsg.value = "手机号码不合规,请重新输入"
                        }
                    }

                    // Spinner shown while sendVerifyCode is in flight.
                    SMSState.Sending -> SpinningProgressBar(
                        modifier = Modifier.size(30.dp),
                        size = Size(30f, 20f),
                        color = Color.Gray,
                    )

                    // Because the timer exists only in this branch, leaving Sended removes it from
                    // composition and cancels its LaunchedEffect. For example, moving to
                    // Validating stops the countdown.
                    SMSState.Sended -> CountDownTimerView(
                        initialTime = 60,
                        onPassSecond = {
                            freeVerify.value = true
                        },
                        onTimeFinished = {
                            Log.d("CountDown", "Count Down Finished")
                            freeVerify.value = false
                            smsState.value = SMSState.None
                        }
                    )

                    else -> {}
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The code field stays visible during validation and user lookup as well as after
            // sending, so it does not vanish while a request is running.
            if (smsState.value == SMSState.Sended
                || smsState.value == SMSState.Validating
                || smsState.value == SMSState.FetchUserInfo
            ) {
                StyledText(text = "请输入验证码", color = Color.Gray)
                Spacer(modifier = Modifier.height(10.dp))
                // Entering a code switches to Validating before launching verifyPhoneCode, which
                // receives the number, bindPhoneFunc, smsState and errMsg.
                VerificationCodeTextField(onVerify = {
                    smsState.value = SMSState.Validating
                    val param = mapOf("phoneNumber" to phoneNumber.value, "verifyCode" to it)
                    scope.launch {
                        verifyPhoneCode(param, bindPhoneFunc, phoneNumber, smsState, errMsg)
                    }
                })
            }
            // Status row shown under the code field for the two in-progress states.
            when (smsState.value) {
                SMSState.Validating -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SpinningProgressBar(
                            modifier = Modifier.size(28.dp),
                            size = Size(28f, 28f),
                            color = Color.Gray,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        StyledText(text = "号码验证中...")
                    }
                }

                SMSState.FetchUserInfo -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SpinningProgressBar(
                            modifier = Modifier.size(28.dp),
                            size = Size(28f, 28f),
                            color = Color.Gray,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        StyledText(text = "获取用户 ID ....")
                    }
                }

                else -> {}
            }
            // The space and red text are added only when there is a message, so the layout stays
            // compact otherwise.
            if (errMsg.value.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(text = errMsg.value, color = Color.Red)
            }
        }
    }
}

/**
 * Returns true only for an 11-digit string whose first digit is 1 and whose second digit is 3 to
 * 9. For example, 13812345678 passes, while 12812345678 or a 10-digit string fails.
 */
fun checkPhoneNum(num: String): Boolean {
    // The anchors together with matches() require the whole input to fit, with no extra characters
    // before or after.
    val regex = "^1[3-9]\\d{9}$"
    val pattern = Pattern.compile(regex)
    val matcher = pattern.matcher(num)
    return matcher.matches()
}

/**
 * Shows the remaining seconds and calls onPassSecond once, when ten seconds have passed, and
 * onTimeFinished once, when the count reaches zero.
 */
@Composable
fun CountDownTimerView(
    initialTime: Int,
    onPassSecond: () -> Unit,
    onTimeFinished: () -> Unit
) {
    // 使用 remember 和状态来保存剩余时间
    val timeLeft = remember { mutableStateOf(initialTime) }

    // 使用 LaunchedEffect 处理定时器逻辑
    LaunchedEffect(key1 = initialTime) {
        // A zero or negative start ends at once without ticking.
        if (timeLeft.value <= 0) {
            // 如果终止时间小于等于0，立即触发结束回调
            onTimeFinished()
            return@LaunchedEffect // 退出 LaunchedEffect 块
        }
        // The first decrement comes only after one second, so the starting value is shown for a
        // full second. With 60, the screen shows 60 and then 59 after one second.
        delay(1000L)
        while (true) {
            // With initialTime 60, timeLeft reaches 50 after about ten seconds, which fires
            // onPassSecond. It reaches 0 after about sixty seconds, which fires onTimeFinished and
            // ends the loop.
            timeLeft.value--
            if (timeLeft.value == initialTime - 10) {
                onPassSecond()
            }

            if (timeLeft.value <= 0) {
                onTimeFinished()
                break // 结束循环和协程
            }

            delay(1000L) // 延迟一秒
        }
    }

    // 这里是你的UI组件，显示剩余时间
    Text(text = "${timeLeft.value} 秒")
}

/**
 * Preview with an empty exit callback, so nothing happens when the flow finishes.
 */
@Preview
@Composable
fun BindPhoneViewPreview() {
    BindPhoneView(
        model = PremiumViewModel,
        bindScene = BindPhoneScene.BindPremium
    ) {

    }
}
