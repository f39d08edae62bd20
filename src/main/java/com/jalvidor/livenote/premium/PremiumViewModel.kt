/*
 * Holds the premium screen's Compose state as one app-wide object. loadDataIfNeeded copies the pro
 * flag, bound phone and user ID from preferences once per process; unbindPhoneNumber clears those
 * same three values both in memory and in preferences. The remaining states drive the dialogs, the
 * loading indicator and the price display and selection.
 */
package com.jalvidor.livenote.premium

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

object PremiumViewModel : ViewModel() {
    /**
     * Set once loading finishes and never reset here, not even by unbindPhoneNumber, so later
     * loadDataIfNeeded calls never re-read preferences.
     */
    private var hasloadData = false

    val showPremium = mutableStateOf(false)       // 显示Premium界面

    val isProAccount = mutableStateOf(false)      // 是否Premium用户

    val freeVerifyCode = mutableStateOf(true)

    val bindPhoneNumber = mutableStateOf("")      // 绑定的手机号

    val userID = mutableStateOf<String?>(null)    // 用户ID

    val premiumPrice = mutableStateOf<String?>(null)  // 当前Premium价格

    val targetPremiumPrice = mutableStateOf<String?>(null) // 目标Premium价格

    val premiumFree = mutableStateOf(false)       // 当前Premium是否正在免费中

    val bindScene = mutableStateOf(BindPhoneScene.None) // 触发短信弹窗的场景

    val selectedPrice = mutableStateOf(6)         // 控制价格的选择

    val showBindPhoneDialog = mutableStateOf(false)     // 显示绑定手机号弹出窗

    val showPaySelectorDialog = mutableStateOf(false)   // 显示支付选择弹出窗

    val showGetOrderIndicator = mutableStateOf(false)   // 控制弹出正在查询弹出View

    fun loadDataIfNeeded(context: Context) {
        // Returning early keeps later calls from overwriting in-memory state that may have changed
        // since the first load.
        if (hasloadData) return
        val sp = preference(context)
        isProAccount.value = sp.getBoolean("PRO_ACCOUNT", false)
        bindPhoneNumber.value = sp.getString("BIND_PHONE_NUMBER", "").toString()
        userID.value = sp.getString("USERID", null)
        hasloadData = true
    }

    /**
     * Logs out: forgets the bound phone, the user ID and the premium state, here and in the prefs.
     */
    fun unbindPhoneNumber(context: Context) {
        bindPhoneNumber.value = ""
        userID.value = null
        isProAccount.value = false
        editor(context)
            .remove("BIND_PHONE_NUMBER")
            .remove("USERID")
            .remove("PRO_ACCOUNT")
            .commit()
    }
}
