/*
 * Runs the premium purchase flow as a chain of dialogs driven by shared flags on PremiumViewModel.
 * Setting showPremium opens a bottom sheet, which hands off either to the phone-bind dialog or
 * straight to the pay selector. A completed bind in the PayPremium scene then opens the selector
 * too. Picking Alipay or Wxpay starts the order request under a progress dialog that its
 * completion lambda hides.
 */
package com.jalvidor.livenote.premium

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

@Composable
fun PayAllInOneView(model: PremiumViewModel = PremiumViewModel) {
    // These flags live on PremiumViewModel rather than in local state, so the sheet and each
    // dialog can open or close one another by writing them.
    val showBindPhoneDialog = PremiumViewModel.showBindPhoneDialog
    val showPaySelectorDialog = PremiumViewModel.showPaySelectorDialog
    val showGetOrderIndicator = PremiumViewModel.showGetOrderIndicator
    val showPremium = PremiumViewModel.showPremium

    val coroutineScope = rememberCoroutineScope()

    // Keyed on the flag's value, the effect reruns on every change but fetches the in-app price
    // only when the sheet is being shown.
    LaunchedEffect(key1 = showPremium.value) {
        if (showPremium.value) {
            getInAppPrice()
        }
    }

    if (showBindPhoneDialog.value) {
        Dialog(
            onDismissRequest = {
                showBindPhoneDialog.value = false
                PremiumViewModel.bindScene.value = BindPhoneScene.None
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
        ) {
            // bindScene is read in the check below before being reset to None, so the reset must
            // stay last or the PayPremium branch would never match.
            BindPhoneView(bindScene = PremiumViewModel.bindScene.value) { isCancel ->
                showBindPhoneDialog.value = false
                // Only a completed, non-cancelled bind started from the PayPremium scene continues
                // to payment; any other scene just closes the dialog.
                if (!isCancel &&
                    PremiumViewModel.bindScene.value == BindPhoneScene.PayPremium
                ) {
                    showPaySelectorDialog.value = true
                }
                PremiumViewModel.bindScene.value = BindPhoneScene.None
            }
        }
    }

    if (showPaySelectorDialog.value) {
        Dialog(
            onDismissRequest = {
                showPaySelectorDialog.value = false
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
        ) {
            // The selector is closed before the order request starts, so only the progress dialog
            // stays on screen while it runs.
            PaySelectView { payType ->
                showPaySelectorDialog.value = false
                when (payType) {
                    PayType.Alipay -> {
                        showGetOrderIndicator.value = true
                        // A null userID is passed as an empty string.
                        getAlipayOrderAndPay(
                            PremiumViewModel.userID.value ?: "",
                            PremiumViewModel.bindPhoneNumber.value,
                            PremiumViewModel.selectedPrice.value,
                            coroutineScope
                        ) {
                            // This completion lambda is what hides the progress dialog again.
                            showGetOrderIndicator.value = false
                        }
                    }

                    PayType.Wxpay -> {
                        showGetOrderIndicator.value = true
                        getWxpayOrderAndPay(
                            PremiumViewModel.userID.value ?: "",
                            PremiumViewModel.bindPhoneNumber.value,
                            PremiumViewModel.selectedPrice.value,
                            coroutineScope
                        ) {
                            showGetOrderIndicator.value = false
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    // Back press or an outside tap also clears this flag, which hides the indicator.
    if (showGetOrderIndicator.value) {
        Dialog(
            onDismissRequest = {
                showGetOrderIndicator.value = false
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
        ) {
            CircularProgressIndicator()
        }
    }

    if (showPremium.value) {
        BottomPremiumView {
            // Closing the sheet clears showPremium, so the price effect above skips its fetch on
            // that change.
            model.showPremium.value = false
        }
    }

}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomPremiumView(onClose: () -> Unit) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // The transparent colors, empty drag handle and zero insets leave the look to PremiumView,
    // with the system bars handled by systemBarsPadding below.
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch { onClose() }
        },
        sheetState = sheetState,
        containerColor = Color.Transparent,
        contentColor = Color.Transparent,
        dragHandle = { Box {} },
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        Box(
            modifier = Modifier
                .padding(bottom = 16.dp)
                .systemBarsPadding()
                .padding(horizontal = 12.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // unbind means a phone or user ID is already bound, so payment goes straight to the
            // pay selector; otherwise the bind dialog opens for the scene. Either way the sheet
            // closes.
            PremiumView { bindPhoneScene, unbind ->
                if (unbind) {
                    // When unbind is true, a phone or user ID is already bound, so the bind step
                    // is skipped.
                    PremiumViewModel.showPaySelectorDialog.value = true
                } else {
                    // The scene is stored before the dialog opens, because the bind dialog reads
                    // it on first composition.
                    PremiumViewModel.bindScene.value = bindPhoneScene
                    PremiumViewModel.showBindPhoneDialog.value = true
                }
                // The sheet closes after the next dialog's flag is set, so the flow moves on
                // without a gap.
                scope.launch { onClose() }
            }
        }
    }
}
