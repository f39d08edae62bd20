/*
 * Renders the premium membership card in Compose and supplies the price fetch and preference
 * helpers around it. The card reads its state from PremiumViewModel: pro status, free mode, the
 * chosen amount, the loaded and target prices, user ID and bound phone number. It hands user
 * actions back to the caller through the bindPhone callback. getInAppPrice fills the price fields
 * from apiService once, and startRequest runs suspend work on GlobalScope, reporting failures as a
 * toast through the composition's scope. editor and preference both open the same private
 * preference store.
 */
package com.jalvidor.livenote.premium

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.MainActivity
import com.jalvidor.livenote.R
import com.jalvidor.livenote.component.AppStyle
import com.jalvidor.livenote.component.StyledImage
import com.jalvidor.livenote.component.StyledText
import com.jalvidor.widgettodo.SpinningProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * bindPhone is the only way this view returns control to its caller: it receives a BindPhoneScene
 * plus an unbind flag, and every purchase or restore action ends in it or in a request.
 */
@Composable
fun PremiumView(bindPhone: (bindPhoneScene: BindPhoneScene, unbind: Boolean) -> Unit) {
    // This scope is tied to the composition and is used only to show error toasts and to build
    // PremiumStateCheck; the request itself runs on GlobalScope inside startRequest.
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(Color(0xFFE2DFD9))
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row with the title on the left; the weighted spacer pushes the restore link to
        // the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column() {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StyledImage(R.drawable.new_premium_crown, Modifier
                        .size(24.dp)
                        .rotate(-90f))
                    Spacer(modifier = Modifier.width(4.dp))
                    // The title switches to a different string once isProAccount is true.
                    StyledText(
                        stringResource(if (PremiumViewModel.isProAccount.value) R.string.your_rights else R.string.premium_rights)
                    )
                }

                StyledImage(R.drawable.new_premium_line)
            }

            Spacer(modifier = Modifier.weight(1f))
            // The restore link exists only for non-pro accounts, since a pro account has nothing
            // to restore.
            if (!PremiumViewModel.isProAccount.value) {
                StyledText(
                    stringResource(R.string.restore_purchase),
                    color = Color.Blue,
                    modifier = Modifier.clickable {
                        // Without a userID the user is first sent to phone binding in the
                        // RestorePremium scene. Otherwise PremiumStateCheck is built and invoked
                        // inside startRequest, so any Exception it throws becomes a toast instead
                        // of escaping.
                        if(PremiumViewModel.userID.value == null) {
                            bindPhone(BindPhoneScene.RestorePremium, false)
                        } else {
                            startRequest(coroutineScope) {
                                PremiumStateCheck(coroutineScope)()
                            }
                        }
                    },
                )
            }
        }

        StyledText(
            text = stringResource(R.string.premium_specific_style),
        )

        Spacer(modifier = Modifier.height(8.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    AppStyle.decorateBackground,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {

        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(R.string.premium_statement),
            fontSize = 12.sp,
            lineHeight = 16.sp,
            color = Color.Gray
        )

        Spacer(modifier = Modifier.height(4.dp))

        // The whole column is the click target, so the small agreement label opens
        // OpenUserAgreement on tap.
        Column(modifier = Modifier.clickable { OpenUserAgreement() }) {
            StyledText(
                "会员协议",
                fontSize = 10f,
                color = Color.Blue
            )
        }

        // Everything below, meaning the price tiles and the buy button, is hidden for pro
        // accounts.
        if(!PremiumViewModel.isProAccount.value) {
            Spacer(modifier = Modifier.height(12.dp))

            // In free mode the user picks an amount from fixed tiles instead of paying the server
            // price.
            if (PremiumViewModel.premiumFree.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // There are four fixed amounts. Only the tile equal to selectedPrice gets the
                    // theme color and white text; the others get 10% black. For example, after
                    // tapping 18, selectedPrice is 18, and only that tile is highlighted until
                    // another is tapped.
                    val listToShow = listOf<Int>(6, 18, 38, 68)
                    for (price in listToShow) {
                        Box(modifier = Modifier
                            .size(60.dp)
                            .background(
                                if (PremiumViewModel.selectedPrice.value == null || PremiumViewModel.selectedPrice.value!! != price) Color.Black.copy(
                                    alpha = 0.1f
                                ) else AppStyle.themeColor, shape = RoundedCornerShape(8.dp)
                            )
                            .clickable {
                                // Selection is single: each tap replaces the previous amount.
                                PremiumViewModel.selectedPrice.value = price
                            }, contentAlignment = Alignment.Center) {
                            Text(
                                text = "${price}¥",
                                color = if (PremiumViewModel.selectedPrice.value == null || PremiumViewModel.selectedPrice.value!! != price) Color.Black else Color.White,
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
            }

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .defaultMinSize(minWidth = 200.dp)
                        .height(40.dp)
                        .background(AppStyle.themeColor, shape = RoundedCornerShape(20.dp))
                        .padding(horizontal = 20.dp)
                        .clickable {
                            // In free mode a tap does nothing until an amount is chosen.
                            if (PremiumViewModel.premiumFree.value && PremiumViewModel.selectedPrice.value == null) {
                                return@clickable
                            }
                            // Taps are also ignored in paid mode while premiumPrice is still null,
                            // which is while the spinner shows. When checkPhoneNum rejects the
                            // bound number and there is no userID, binding is requested in the
                            // PayPremium scene. Otherwise bindPhone gets the None scene with
                            // unbind set to true.
                            if (PremiumViewModel.premiumFree.value || PremiumViewModel.premiumPrice.value != null) {
                                if (!checkPhoneNum(PremiumViewModel.bindPhoneNumber.value) && PremiumViewModel.userID.value == null) {
                                    bindPhone(BindPhoneScene.PayPremium, false)
                                } else {
                                    bindPhone(BindPhoneScene.None, true)
                                }
                            }
                        }
                ) {
                    // The label reads differently in free mode than in the paid,
                    // permanent-membership mode.
                    Text(
                        text = stringResource(if (PremiumViewModel.premiumFree.value) R.string.reward_author else R.string.permanent_member),
                        color = Color.White
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // The trailing content has three cases: free mode shows the chosen amount or a
                    // prompt; paid mode shows the loaded price; with no price yet it shows a
                    // spinner.
                    if (PremiumViewModel.premiumFree.value) {
                        if (PremiumViewModel.selectedPrice.value == null) {
                            Text(
                                text = "请选择价格",
                                color = Color.White,
                                fontSize = 12.sp
                            )
                        } else {
                            Text(
                                text = "${PremiumViewModel.selectedPrice.value!!}¥",
                                color = Color.White
                            )
                        }
                    } else if (PremiumViewModel.premiumPrice.value != null) {
                        if (PremiumViewModel.targetPremiumPrice.value != null && PremiumViewModel.premiumPrice.value!!.toDouble() < PremiumViewModel.targetPremiumPrice.value!!.toDouble()
                        ) {
                            Text(
                                text = PremiumViewModel.targetPremiumPrice.value + "¥ ",
                                modifier = Modifier.padding(top = 4.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                textDecoration = TextDecoration.LineThrough
                            )
                        }
                        if (PremiumViewModel.premiumPrice.value != null) {
                            Text(
                                text = PremiumViewModel.premiumPrice.value!!,
                                color = Color.White
                            )
                            Text(
                                text = "¥",
                                color = Color.White
                            )
                        }
                    } else {
                        // Shown until getInAppPrice stores a positive premiumPrice.
                        SpinningProgressBar(
                            modifier = Modifier
                                .width(20.dp)
                                .height(20.dp),
                            size = androidx.compose.ui.geometry.Size(20f, 20f)
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(25.dp))
    }
}

/**
 * Launching on GlobalScope lets the request outlive the composition. Only the error toast goes
 * through the caller's scope, so if that scope is already cancelled the toast may never show.
 */
fun startRequest(coroutineScope: CoroutineScope, request: suspend () -> Unit) {
    GlobalScope.launch {
        try {
            request()
        } catch (e: Exception) {
            coroutineScope.launch {
                StartRequestErrorToast(e)()
            }
        }
    }
}

/**
 * The early return makes repeated calls cheap once a price is stored. A null result or a non-zero
 * status leaves all price state untouched, with no toast.
 */
suspend fun getInAppPrice() {
    Log.d("Get Price", "Start")
    if(PremiumViewModel.premiumPrice.value != null) {
        return
    }
    try {
        val result = apiService.getPrice()

        if (result != null) {
            Log.d("Get Price", result.toString())
            if (result.status != 0) return
            // data is cast to InAppPrice?; a payload of another type throws here, and the catch
            // below turns it into a toast.
            val res = result.data as InAppPrice?
            if (res != null) {
                val price = res.price
                // Only a positive price is stored. A zero price leaves premiumPrice null, so the
                // paid button keeps spinning and the next call fetches again.
                if (price > 0) {
                    PremiumViewModel.premiumPrice.value = price.toString()
                }
                // targetPrice is optional and stored as the Double's text. For example, 30 becomes
                // "30.0", which the strike-through check parses back.
                val targetPrice = res.targetPrice?.toDouble()
                if (targetPrice != null && targetPrice > 0) {
                    PremiumViewModel.targetPremiumPrice.value = targetPrice.toString()
                }
                // premiumFree is overwritten from every response that carries data, even when the
                // price was not positive.
                PremiumViewModel.premiumFree.value = res.premiumFree
            }
        }
    } catch (e: Exception) {
        // 处理网络请求中的异常
        if (e is NoConnectivityException) {
            // A connectivity failure gets a fixed prompt; any other exception shows its own
            // message, which may be null.
            Toast.makeText(
                MainActivity.activity,
                "请连接网络",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(MainActivity.activity, e.message, Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Returns a new editor on the shared preference file; its changes are written only after apply or
 * commit is called on it.
 */
fun editor(context: Context): SharedPreferences.Editor {
    val preferences = context.getSharedPreferences("LIVENOTE_PREFERENCE", Context.MODE_PRIVATE)
    return preferences.edit()
}

/**
 * Opens the same file and mode as editor, so values written there are read here.
 */
fun preference(context: Context): SharedPreferences {
    return context.getSharedPreferences("LIVENOTE_PREFERENCE", Context.MODE_PRIVATE)
}

@Preview
@Composable
fun PremiumPreview() {
    // The preview passes a no-op callback but still reads the global PremiumViewModel state.
    PremiumView { _, _ -> }
}
