/*
 * Keeps the FCM token and a per-install device UUID in a private SharedPreferences file; the
 * messaging service saves tokens here and the web bridge reads both.
 */
package de.cyveria.wisim

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class PushTokenStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getOrCreateDeviceUuid(): String {
        val existing = prefs.getString(KEY_DEVICE_UUID, null)
        // A missing or blank value gets a new random UUID, written with apply and returned, so
        // later calls return that same one.
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UUID, created).apply()
        return created
    }

    companion object {
        private const val PREFS = "anno_push"
        private const val KEY_TOKEN = "fcm_token"
        private const val KEY_DEVICE_UUID = "device_uuid"
    }
}
