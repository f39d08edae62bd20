/*
 * Stores the language choice as "system", "zh" or "en" in private shared preferences and applies
 * it through AppCompatDelegate's per-app locales. setLanguage persists the choice, then applies
 * it. init re-applies the stored choice and so belongs at startup. wrap builds a configuration
 * context for the stored locale, and displayName turns a code into a localized label.
 */
package com.jalvidor.livenote.locale

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.jalvidor.livenote.R
import java.util.Locale

object LocaleManager {
    const val PREFS = "app_settings"
    const val KEY_LANGUAGE = "language"

    const val LANGUAGE_SYSTEM = "system"
    const val LANGUAGE_ZH = "zh"
    const val LANGUAGE_EN = "en"

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, LANGUAGE_SYSTEM) ?: LANGUAGE_SYSTEM

    fun setLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, language)
            .commit()
        apply(language)
    }

    fun init(context: Context) {
        apply(getLanguage(context))
    }

    fun apply(language: String) {
        val tags = when (language) {
            LANGUAGE_ZH -> LocaleListCompat.create(Locale.SIMPLIFIED_CHINESE)
            LANGUAGE_EN -> LocaleListCompat.create(Locale.ENGLISH)
            else -> LocaleListCompat.getEmptyLocaleList()
        }
        AppCompatDelegate.setApplicationLocales(tags)
    }

    /** Returns a context configured with the in-app locale choice.
     * When language is "system" or unknown, the base context is returned unchanged. */
    fun wrap(context: Context): Context {
        val language = getLanguage(context)
        if (language == LANGUAGE_SYSTEM) return context
        val locale = when (language) {
            LANGUAGE_ZH -> Locale.SIMPLIFIED_CHINESE
            LANGUAGE_EN -> Locale.ENGLISH
            else -> return context
        }
        // The current configuration is copied so that only the locale changes and all other
        // settings carry over.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    fun displayName(context: Context, language: String = getLanguage(context)): String =
        when (language) {
            LANGUAGE_ZH -> context.getString(R.string.language_chinese)
            LANGUAGE_EN -> context.getString(R.string.language_english)
            else -> context.getString(R.string.language_system)
        }
}
