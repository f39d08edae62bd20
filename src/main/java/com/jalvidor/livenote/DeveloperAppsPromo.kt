/*
 * Decides when to show a promotion for the developer's apps, using a counter and two flags kept in
 * the app's shared preferences. Each call to incrementOpenCount raises the open count;
 * shouldShowPromo turns true once that count reaches six. After that, markSettingsVisited or
 * markPromoDismissed sets a flag that keeps the promo hidden from then on.
 */
package com.jalvidor.livenote

import android.content.Context
import com.jalvidor.livenote.premium.editor
import com.jalvidor.livenote.premium.preference

object DeveloperAppsPromo {
    private const val APP_OPEN_COUNT = "APP_OPEN_COUNT"
    private const val SETTINGS_VISITED = "DEVELOPER_APPS_SETTINGS_VISITED"
    private const val PROMO_DISMISSED = "DEVELOPER_APPS_PROMO_DISMISSED"

    private const val URL_I18 = "https://play.google.com/store/apps/details?id=com.example.app"
    private const val URL_CN = "https://promo.example/s/app"

    fun incrementOpenCount(context: android.content.Context) {
        val prefs = preference(context)
        val count = prefs.getInt(APP_OPEN_COUNT, 0)
        prefs.edit().putInt(APP_OPEN_COUNT, count + 1).apply()
    }

    fun shouldShowPromo(context: android.content.Context): Boolean {
        val prefs = preference(context)
        if (prefs.getBoolean(SETTINGS_VISITED, false)) return false
        if (prefs.getBoolean(PROMO_DISMISSED, false)) return false
        val count = prefs.getInt(APP_OPEN_COUNT, 0)
        // Example: after five opens the count is 5 and this returns false; the sixth open makes it
        // true.
        return count >= 6
    }

    fun markSettingsVisited(context: android.content.Context) {
        editor(context).putBoolean(SETTINGS_VISITED, true).apply()
    }

    fun markPromoDismissed(context: android.content.Context) {
        editor(context).putBoolean(PROMO_DISMISSED, true).apply()
    }

    fun storeUrl(): String = URL_CN
}
