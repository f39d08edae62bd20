/*
 * Routes choices from the privacy sheet. Each document case opens its link, while a null case
 * means consent and runs the accept flow in a coroutine.
 */
package com.jalvidor.livenote

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import com.jalvidor.widgettodo.instruction.AgreementCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 隐私政策 BottomSheet 的「同意 / 用户协议 / 隐私政策」回调统一入口：
 *  - Agreement / Privacy → 打开文档链接
 *  - null（同意）→ 收起 sheet 并写入已确认标记
 */
class PrivacyAgreementHandler(
    private val coroutineScope: CoroutineScope,
    private val privacyState: SheetState,
    private val showPrivacy: MutableState<Boolean>,
) : (AgreementCase?) -> Unit {
    override fun invoke(ac: AgreementCase?) {
        when (ac) {
            AgreementCase.Agreement -> toApp(UserProtocol)
            AgreementCase.Privacy -> toApp(PrivacyURL)
            // launch returns at once, so invoke finishes before the sheet is hidden and consent is
            // stored.
            null -> coroutineScope.launch { acceptPrivacy(privacyState, showPrivacy) }
            else -> {}
        }
    }
}
