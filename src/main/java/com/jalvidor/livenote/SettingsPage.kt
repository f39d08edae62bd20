/*
 * Draws the settings panel as one scrollable card with three parts: an account block, a data
 * block, and a feedback block that ends with the version and footer text. The account block
 * appears only while checkPhoneNum accepts the bound phone number in the view model. Most rows are
 * FeedBackRow items that pass a SettingActions value to the caller's action callback. Three rows
 * act on their own: logout calls the model, the mail row starts a mail intent, and the language
 * row opens a dialog kept in local state. A language pick goes through selectLanguage, which saves
 * the choice and recreates the Activity found by findActivity.
 */
package com.jalvidor.livenote

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.locale.LocaleManager
import com.jalvidor.livenote.premium.PremiumViewModel
import com.jalvidor.livenote.premium.checkPhoneNum
import com.jalvidor.livenote.ui.theme.FixedDialogColors
import com.jalvidor.livenote.ui.theme.FixedPanelColors
import com.jalvidor.livenote.ui.theme.FixedPanelTheme
import com.jalvidor.livenote.ui.theme.FixedStyledImage
import com.jalvidor.livenote.ui.theme.FixedStyledText

/**
 * The caller handles navigation for each SettingActions value. The model default is the
 * PremiumViewModel object itself, so callers usually pass only the action lambda.
 */
@Composable
fun SettingsPage(model: PremiumViewModel = PremiumViewModel, action: (SettingActions) -> Unit) {
    FixedPanelTheme {
        val context = LocalContext.current

        // The scroll position is kept across recompositions so the card does not jump back to the
        // top when the model's state changes.
        val scrollState = rememberScrollState()
        // A plain remember does not survive Activity recreation, so the dialog is closed again
        // after selectLanguage recreates the Activity.
        val showLanguageDialog = remember { mutableStateOf(false) }
        // This is read again on every recomposition, so both the row hint and the dialog's
        // selected marks follow whatever LocaleManager reports.
        val currentLanguage = LocaleManager.getLanguage(context)
        val languageHint = LocaleManager.displayName(context, currentLanguage)

        // Done and outside-dismiss both only close the dialog. The language itself is applied when
        // an option is tapped, not when the dialog closes.
        if (showLanguageDialog.value) {
            AlertDialog(
                onDismissRequest = { showLanguageDialog.value = false },
                confirmButton = {
                    FixedStyledText(
                        text = stringResource(R.string.settings_language_done),
                        fontSize = 15f,
                        color = FixedDialogColors.accent,
                        modifier = Modifier.NoEffectClick { showLanguageDialog.value = false },
                    )
                },
                title = {
                    FixedStyledText(
                        text = stringResource(R.string.settings_language),
                        fontSize = 18f,
                        color = FixedDialogColors.textPrimary,
                    )
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each option is marked selected by exact equality with the stored
                        // language code, so at most one of the three options shows the check
                        // image.
                        languageOption(
                            label = stringResource(R.string.settings_language_system),
                            selected = currentLanguage == LocaleManager.LANGUAGE_SYSTEM,
                        ) { selectLanguage(context, LocaleManager.LANGUAGE_SYSTEM) }
                        languageOption(
                            label = stringResource(R.string.settings_language_zh_hans),
                            selected = currentLanguage == LocaleManager.LANGUAGE_ZH,
                        ) { selectLanguage(context, LocaleManager.LANGUAGE_ZH) }
                        languageOption(
                            label = stringResource(R.string.settings_language_en),
                            selected = currentLanguage == LocaleManager.LANGUAGE_EN,
                        ) { selectLanguage(context, LocaleManager.LANGUAGE_EN) }
                    }
                },
                containerColor = FixedDialogColors.background,
                titleContentColor = FixedDialogColors.textPrimary,
                textContentColor = FixedDialogColors.textPrimary,
            )
        }

        // The outer box gives the rounded panel background and padding. Scrolling and the size
        // limits sit on the inner column.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(15.dp))
                .background(FixedPanelColors.background)
                .padding(20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The column is capped at 400dp wide and 360dp tall, and content beyond 360dp scrolls.
            // The RectangleShape clip stops scrolled rows from drawing past the column edge.
            Column(
                modifier = Modifier
                    .widthIn(max = 400.dp)
                    .heightIn(max = 360.dp)
                    .verticalScroll(scrollState, enabled = true)
                    .fillMaxWidth()
                    .clip(RectangleShape),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // The whole account block, including its trailing 8dp spacer, is left out when the
                // bound number fails checkPhoneNum.
                if (checkPhoneNum(model.bindPhoneNumber.value)) {
                    FixedStyledText(
                        text = stringResource(R.string.settings_account),
                        fontSize = 18f,
                        color = Color.Black,
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    // takeLast(4) shows only the final four characters, for example an 11-digit
                    // number ending in 1234 gives 1234. A shorter string is shown whole.
                    FixedStyledText(
                        text = stringResource(
                            R.string.settings_phone_masked,
                            model.bindPhoneNumber.value.takeLast(4)
                        ),
                        fontSize = 12f,
                        color = Color.Black,
                    )
                    // The unlock row uses a bronze tint and appears only for accounts that are not
                    // Pro.
                    if (!model.isProAccount.value) {
                        FeedBackRow(
                            R.drawable.new_crown,
                            stringResource(R.string.settings_unlock_premium),
                            Color(0xFFCD7F32),
                            action = { action(SettingActions.UnlockPremium) }
                        )
                    }
                    if (checkPhoneNum(model.bindPhoneNumber.value)) {
                        FeedBackRow(
                            R.drawable.new_crown,
                            stringResource(R.string.settings_logout),
                            Color.Red,
                            action = { model.unbindPhoneNumber(context) }
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                FixedStyledText(
                    text = stringResource(R.string.settings_data),
                    fontSize = 18f,
                    color = Color.Black
                )

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The data rows only report ImportNote or WebDavSync to the caller and do no
                    // work themselves.
                    FeedBackRow(
                        R.drawable.new_settings_mail,
                        stringResource(R.string.settings_import_note),
                        action = { action(SettingActions.ImportNote) }
                    )
                    FeedBackRow(
                        R.drawable.gearshape,
                        stringResource(R.string.settings_webdav),
                        action = { action(SettingActions.WebDavSync) }
                    )
                    // The hint shows the display name of the current language on the right side of
                    // the row, before the chevron.
                    FeedBackRow(
                        R.drawable.new_settings_languge,
                        stringResource(R.string.settings_language),
                        hint = languageHint,
                        action = { showLanguageDialog.value = true }
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                FixedStyledText(
                    text = stringResource(R.string.feedback),
                    fontSize = 18f,
                    color = Color.Black
                )

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {

                    FeedBackRow(
                        R.drawable.new_privacy,
                        stringResource(R.string.privacy),
                        action = { action(SettingActions.Privacy) }
                    )

                    FeedBackRow(
                        R.drawable.new_user_agreement,
                        stringResource(R.string.premium_protocol),
                        action = { action(SettingActions.PremiumProtocol) }
                    )

                    FeedBackRow(
                        R.drawable.new_settings_weibo,
                        stringResource(R.string.feedback_weibo),
                        action = {}
                    )
                    FeedBackRow(
                        R.drawable.new_settings_redbook,
                        stringResource(R.string.feedback_redbook),
                        action = {}
                    )
                    FeedBackRow(
                        R.drawable.square_grid_2x2,
                        stringResource(R.string.settings_developer_apps),
                        action = { action(SettingActions.DeveloperApps) }
                    )
                    FeedBackRow(
                        R.drawable.new_settings_mail,
                        "feedback@mail.example",
                        action = {
                            val intent = Intent(Intent.ACTION_SENDTO).apply {
                                // ACTION_SENDTO with a mailto URI limits the choice to apps that
                                // handle mailto. The subject comes from a string resource read at
                                // click time.
                                data = Uri.parse("mailto:feedback@mail.example")
                                putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    context.getString(R.string.settings_share)
                                )
                            }
                            try {
                                // If no app can handle the intent, startActivity throws, and the
                                // catch drops it, so the tap just does nothing.
                                context.startActivity(intent)
                            } catch (_: Exception) {
                            }
                        }
                    )

                    Spacer(modifier = Modifier.height(5.dp))

                    // The version text is the build's VERSION_NAME filled into a formatted string
                    // resource.
                    FixedStyledText(
                        text = stringResource(R.string.settings_app_version, BuildConfig.VERSION_NAME),
                        fontSize = 12f,
                        color = Color.Gray,
                    )

                    Spacer(modifier = Modifier.height(5.dp))

                    FixedStyledText(
                        text = stringResource(R.string.settings_icp),
                        fontSize = 12f,
                        color = Color.Gray,
                    )
                }
            }
        }
    }
}

/**
 * Saves a language choice and restarts the screen so that resources load in the new locale.
 */
private fun selectLanguage(context: Context, language: String) {
    // Picking the language that is already stored returns before saving or recreating, so the
    // dialog stays open until Done or dismiss.
    if (LocaleManager.getLanguage(context) == language) return
    LocaleManager.setLanguage(context, language)
    // If no Activity is found in the context chain, the language is still saved but the screen is
    // not recreated.
    context.findActivity()?.recreate()
}

/**
 * Walks the ContextWrapper chain to the nearest Activity. For example, a wrapper around the
 * Activity takes one baseContext step and returns it, while an application context is not a
 * wrapper Activity and ends with null.
 */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    // The loop stops once a context is not a ContextWrapper, because only wrappers expose
    // baseContext.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * A dialog option row that is 40dp tall. The label fills the free width, and the selected option
 * gets the accent colour plus the check image.
 */
@Composable
private fun languageOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FixedStyledText(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) FixedDialogColors.accent else FixedDialogColors.textPrimary,
        )
        // Unselected rows have no image, so their labels keep the full row width.
        if (selected) {
            FixedStyledImage(
                image = R.drawable.new_switch_on,
                modifier = Modifier.width(20.dp),
            )
        }
    }
}

/**
 * A toggle row with an icon, a label, and a 44dp switch image. Only the switch image is clickable,
 * and it reports the flipped value, so the caller must store it and pass it back as isOn.
 */
@Composable
fun SettingsRow(image: Int, text: String, isOn: Boolean, stateChange: (Boolean) -> Unit) {

    Row(
        modifier = Modifier
            .height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FixedStyledImage(image, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(10.dp))
        FixedStyledText(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color.Black
        )
        // NoEffectClick gives no ripple on the switch, and the image swap is the only visual
        // feedback.
        Box(modifier = Modifier
            .NoEffectClick { stateChange(!isOn) }, contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(if (isOn) R.drawable.new_switch_on else R.drawable.new_switch_off),
                contentDescription = null,
                modifier = Modifier.width(44.dp)
            )
        }
    }

}

/**
 * A composable modifier factory, so it can only be called during composition. It is used by the
 * dialog's Done text and the SettingsRow switch.
 */
@SuppressLint("ModifierFactoryUnreferencedReceiver")
@Composable
fun Modifier.NoEffectClick(onClick: () -> Unit) =
    this.clickable(remember { MutableInteractionSource() }, indication = null) {
        onClick()
    }

/**
 * A full-width 36dp row that runs action on a tap anywhere in the row. The color is used both to
 * tint the icon and for the title text.
 */
@Composable
fun FeedBackRow(
    id: Int,
    title: String,
    color: Color? = Color.Black,
    hint: String? = null,
    action: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .clickable(onClick = action),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint applies to every icon drawable, so icons take the row colour. A null color
        // falls back to the panel's primary text colour, while the default is black.
        Image(
            painter = painterResource(id),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            colorFilter = ColorFilter.tint(color ?: FixedPanelColors.textPrimary),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // With weight(1f, fill = true) the title takes all space left after the icon, hint, and
        // chevron, so the hint and chevron stay right-aligned.
        FixedStyledText(
            text = title,
            modifier = Modifier.weight(1f, fill = true),
            color = color ?: FixedPanelColors.textPrimary,
        )
        // The hint is drawn only when it is given, and only the language row passes one.
        hint?.let {
            FixedStyledText(
                text = it,
                modifier = Modifier,
                color = FixedPanelColors.textSecondary,
            )
        }

        Spacer(modifier = Modifier.width(4.dp))

        // The chevron is drawn on every row, including rows whose action does nothing.
        FixedStyledImage(R.drawable.new_chevon_right)
    }
}
