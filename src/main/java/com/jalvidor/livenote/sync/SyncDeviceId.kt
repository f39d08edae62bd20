/*
 * Returns a sync device ID built once from ANDROID_ID, or a random UUID when that is blank, then
 * cached in private preferences so later calls reuse it.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import android.provider.Settings
import java.util.UUID

object SyncDeviceId {
    private const val PREFS = "sync_device"
    private const val KEY_ID = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        )
        // The prefix marks which source made the ID.
        val deviceId = if (!androidId.isNullOrBlank()) "android_$androidId" else "device_${UUID.randomUUID()}"
        prefs.edit().putString(KEY_ID, deviceId).apply()
        return deviceId
    }
}
