/*
 * Drives MainActivity's premium flow in Robolectric against a test app server. Opening the sheet
 * loads a price, and binding a phone goes through an SMS code. Paying starts Alipay or WeChat
 * orders, restore asks the server, logout clears the stored identity, and an absent network stops
 * the sheet. PremiumSetup resets PremiumViewModel's shared state and the consent before the
 * activity launches, and tests then set that state directly to skip steps. Network replies arrive
 * on other threads and reach the UI through the main looper, hence the waiting helpers.
 */
package com.jalvidor.livenote.premium

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.MainActivity
import com.jalvidor.livenote.R
import com.jalvidor.livenote.TestLiveNoteApplication.Companion.appServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class PremiumTest {
    // Effects run on the test thread (the main looper), as on a device; the default dispatcher would
    // resume them on the network thread, where a Toast cannot be made.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The outer rule's before runs ahead of the compose rule launching MainActivity, so the
     * activity starts from the reset state.
     */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule(PremiumSetup()).around(compose)

    private fun text(id: Int) = compose.activity.getString(id)

    /**
     * Polls for up to 10 s until at least one node matches; network results reach the semantics
     * tree only after recomposition.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a condition that work on other threads brings about through the main looper. */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Only the latest toast is compared, so an earlier toast with other text does not satisfy it.
     */
    private fun waitForToast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Opens the premium sheet with the home crown button and waits for the server's price. */
    private fun openSheet() {
        compose.onNodeWithContentDescription(text(R.string.premium)).performClick()
        // The sheet counts as loaded once the server's price text 37.0 appears.
        waitFor(hasText("37.0"))
    }

    @Test
    fun sheetShowsServerPrice() {
        openSheet()
        // The exact text, trailing space included, must match a node.
        compose.onNodeWithText("58.0¥ ").assertExists()
        // Closing the sheet and setting a bound phone lets the settings entry open the sheet
        // again, and the price has to show again.
        PremiumViewModel.showPremium.value = false
        PremiumViewModel.bindPhoneNumber.value = "13912345678"
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        compose.onNodeWithText(text(R.string.settings_unlock_premium)).performClick()
        waitFor(hasText("37.0"))
    }

    @Test
    fun bindPhoneWithIssuedCode() {
        val phone = "13912345678"
        openSheet()
        compose.onNodeWithText(text(R.string.permanent_member)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.onNodeWithText("发送验证码").performClick()
        waitFor(hasText("请输入验证码"))
        val code = appServer.issuedCode(phone)!!
        // Types a code sure to differ from the issued one, so the error text comes first.
        compose.onNode(hasSetTextAction() and !hasText(phone)).performTextInput(if (code == "000000") "111111" else "000000")
        waitFor(hasText("验证码错误"))
        // Replacement rather than input, so the wrong code is overwritten, not appended to.
        compose.onNode(hasSetTextAction() and !hasText(phone)).performTextReplacement(code)
        // The Alipay option appearing means the bind went through and the pay choices opened.
        waitFor(hasText("支付宝"))
        val prefs = preference(compose.activity)
        assertEquals(phone, prefs.getString("BIND_PHONE_NUMBER", null))
        assertEquals(PremiumViewModel.userID.value, prefs.getString("USERID", null))
        // Binding alone leaves the account unpaid.
        assertFalse(PremiumViewModel.isProAccount.value)
    }

    @Test
    fun payWithAlipayOrWechat() {
        val phone = "13912345679"
        // Binds the phone on the server through the API directly, skipping the dialog.
        runBlocking {
            apiService.sendSmsVerifyCode(mapOf("phoneNumber" to phone))
            apiService.checkSmsVerifyCode(mapOf("phoneNumber" to phone, "verifyCode" to appServer.issuedCode(phone)!!))
        }
        PremiumViewModel.bindPhoneNumber.value = phone
        // The Alipay SDK answers "duplicate request" within 3 s of boot; Robolectric's clock starts at 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        openSheet()
        compose.onNodeWithText(text(R.string.permanent_member)).performClick()
        compose.onNodeWithText("支付宝").performClick()
        // Without the Alipay app the SDK's result comes back unpaid (its memo is toasted).
        until { ShadowToast.shownToastCount() > 0 }
        // The test server recorded the Alipay order request with the bound phone and the price 6.
        assertEquals(mapOf("phone" to phone, "price" to "6"), appServer.lastRequest("getLiveNoteOrderInfo"))

        // With a user id set, the WeChat order request must carry it.
        PremiumViewModel.userID.value = "user-41"
        compose.onNodeWithContentDescription(text(R.string.premium)).performClick()
        compose.onNodeWithText(text(R.string.permanent_member)).performClick()
        compose.onNodeWithText("微信支付").performClick()
        // With no WeChat app present the SDK logs a sendReq failure, which marks that the order
        // reply came back and the request was tried.
        until { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq failed") } }
        assertEquals("user-41", appServer.lastRequest("getLiveNoteWxpayOrderInfo")!!["userID"])
        // Neither payment attempt marks the account pro, in memory or in preferences.
        assertFalse(PremiumViewModel.isProAccount.value || preference(compose.activity).getBoolean("PRO_ACCOUNT", false))
    }

    @Test
    fun restoreAsksServerAndStaysUnpaid() {
        PremiumViewModel.userID.value = "user-42"
        openSheet()
        compose.onNodeWithText(text(R.string.restore_purchase)).performClick()
        waitForToast("未找到付费记录")
        assertEquals("user-42", appServer.lastRequest("getLiveNotePremiumState")?.get("userID"))
        assertFalse(PremiumViewModel.isProAccount.value)
    }

    @Test
    fun logOutClearsPhoneAndUserId() {
        // Identity is seeded both in preferences and in memory, so logout has both to clear.
        editor(compose.activity).putString("BIND_PHONE_NUMBER", "13912345678").putString("USERID", "user-43").commit()
        PremiumViewModel.bindPhoneNumber.value = "13912345678"
        PremiumViewModel.userID.value = "user-43"
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        compose.onNodeWithText(text(R.string.settings_logout)).performClick()
        val prefs = preference(compose.activity)
        assertFalse(prefs.contains("BIND_PHONE_NUMBER") || prefs.contains("USERID"))
        // Logout resets the phone to an empty string and the user id to null.
        assertEquals("", PremiumViewModel.bindPhoneNumber.value)
        assertEquals(null, PremiumViewModel.userID.value)
    }

    @Test
    fun withoutNetworkAsksToConnect() {
        val connectivity = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the app treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        compose.onNodeWithContentDescription(text(R.string.premium)).performClick()
        waitForToast("请连接网络")
        // Clears the shared sheet flag before the test ends.
        PremiumViewModel.showPremium.value = false
        compose.waitForIdle()
    }
}
