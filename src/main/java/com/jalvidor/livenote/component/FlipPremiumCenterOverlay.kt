package com.jalvidor.livenote.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.paperColors

/** Pages an unpaid reader may turn freely in a premium flip mode before the paywall shows. */
private const val PREMIUM_FREE_PREVIEW_PAGES = 1f

/** Pages of scrolling over which the paywall fades from clear to opaque. */
private const val PREMIUM_PAYWALL_FADE_PAGES = 1f

/**
 * Paywall opacity for a continuous flip position in pages: 0 up to the free preview, then rising
 * to 1 over the fade. For example 1.5 gives 0.5 and 3 gives 1.
 */
fun premiumPaywallOverlayAlpha(scrollPos: Float): Float =
    ((scrollPos - PREMIUM_FREE_PREVIEW_PAGES) / PREMIUM_PAYWALL_FADE_PAGES).coerceIn(0f, 1f)

/**
 * Covers the flip area with the paper background and a premium notice, at [alpha].
 */
@Composable
fun FlipPremiumCenterOverlay(alpha: Float, modifier: Modifier = Modifier) {
    val palette = paperColors()
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha.coerceIn(0f, 1f) }
            .background(palette.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.new_premium_crown),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.flip_premium_overlay),
                modifier = Modifier.padding(horizontal = 24.dp),
                color = palette.textPrimary,
                fontSize = 14.sp,
                fontFamily = AppStyle.textFont,
                textAlign = TextAlign.Center,
            )
        }
    }
}
