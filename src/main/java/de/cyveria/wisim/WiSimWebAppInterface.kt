/*
 * Exposes device data and app actions to JavaScript in the app's WebView. The getters return the
 * push token and device UUID from PushTokenStore, with an empty string when no token is stored
 * yet. Methods that touch dialogs, sign-in or notifications post their work with runOnUiThread,
 * because JavaScript interface calls arrive on a WebView background thread rather than the main
 * thread.
 */
package de.cyveria.wisim

import android.os.Build

import androidx.core.app.NotificationManagerCompat

import org.json.JSONObject

class WiSimWebAppInterface(
    private val activity: MainActivity,
    private val tokenStore: PushTokenStore,
) {
    @android.webkit.JavascriptInterface
    fun getDeviceInfo(): String {
        val json = JSONObject()
        json.put("platform", "android")
        json.put("deviceUuid", tokenStore.getOrCreateDeviceUuid())
        json.put("fcmToken", tokenStore.getToken() ?: "")
        json.put("appVersion", BuildConfig.VERSION_NAME)
        json.put("deviceModel", Build.MODEL)
        json.put("manufacturer", Build.MANUFACTURER)
        json.put("osVersion", Build.VERSION.RELEASE)
        return json.toString()
    }

    @android.webkit.JavascriptInterface
    fun getFcmToken(): String = tokenStore.getToken() ?: ""

    @android.webkit.JavascriptInterface
    fun getDeviceUuid(): String = tokenStore.getOrCreateDeviceUuid()

    @android.webkit.JavascriptInterface
    fun presentAnnouncement(id: String, title: String, html: String, typeLabel: String) {
        activity.runOnUiThread {
            activity.showAnnouncementDialog(id, title, html, typeLabel)
        }
    }

    @android.webkit.JavascriptInterface
    fun clearNotifications() {
        activity.runOnUiThread {
            NotificationManagerCompat.from(activity).cancelAll()
        }
    }

    @android.webkit.JavascriptInterface
    fun requestGoogleSignIn() {
        activity.runOnUiThread {
            activity.startGoogleSignIn()
        }
    }

    @android.webkit.JavascriptInterface
    fun clearNotification(notificationId: String) {
        if (notificationId.isBlank()) return
        activity.runOnUiThread {
            val manager = NotificationManagerCompat.from(activity)
            val tag = PushNotificationIds.tag(notificationId)
            val id = PushNotificationIds.numericId(notificationId)
            // Cancels every tag and id pairing this notification might have been posted under; the
            // tag with id 0 is the pairing the messaging service uses for notifications that carry
            // a notification_id.
            manager.cancel(tag, 0)
            manager.cancel(tag, id)
            manager.cancel(notificationId, 0)
            manager.cancel(notificationId, id)
            manager.cancel(id)
        }
    }

    companion object {
        const val JS_NAME = "WiSimAndroid"
    }
}
