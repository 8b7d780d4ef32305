/*
 * Covers the messaging service and the bridge's notification calls. One service instance per test
 * is fed data-only RemoteMessages through receive. Posted notifications are read back from the
 * shadow NotificationManager by PushNotificationIds.tag(id) and id 0. Token tests go through a
 * launched activity and the script evaluated on finishPage. Notification tests mostly run with no
 * activity, because a message arriving while one is launched posts nothing.
 */
package de.cyveria.wisim

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color

import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 10 (push token), 11 (push notification) and 12 (clearing notifications from the page). */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the application's NotificationManager, holding what the test posted.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.buildService(WiSimFirebaseMessagingService::class.java).create().get()

    @After
    fun tearDown() = AppHost.stopAll()

    private fun receive(vararg data: Pair<String, String>) {
        // The sender string only satisfies the builder; all content comes from the data map.
        service.onMessageReceived(RemoteMessage.Builder("wisim@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    /**
     * Every notification is looked up by its id's tag and id 0, so posting the same id again
     * replaces it rather than adding another.
     */
    private fun posted(id: String): Notification = notifications.getNotification(PushNotificationIds.tag(id), 0)

    @Test
    fun newTokenReachesThePageAndThePermissionAnswerRefreshesIt() {
        val activity = AppHost.launch().get()
        // The launch itself requests POST_NOTIFICATIONS.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        // The token reaches the service before the page finishes. finishPage's script then writes
        // it into window.WiSimAndroidApp.fcmToken, and the bridge reports the same value.
        service.onNewToken("token-2")
        val web = AppHost.web(activity)
        AppHost.finishPage(activity)
        assertTrue(web.lastEvaluatedJavascript.contains("window.WiSimAndroidApp.fcmToken = 'token-2';"))
        assertEquals("token-2", AppHost.bridge(activity).getFcmToken())

        // After the permission answer and a second of looper time, the bridge still reports
        // token-2.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppHost.idle(1000)
        assertEquals("token-2", AppHost.bridge(activity).getFcmToken())
    }

    @Test
    fun messagePostsATaggedNotificationThatOpensTheGamePage() {
        // While a launched activity exists, a message posts nothing; once stopAll has run, the
        // same call posts.
        AppHost.launch()
        receive("notification_id" to "n0", "title" to "Im Vordergrund")
        assertEquals(0, notifications.size())
        AppHost.stopAll()

        // Only the first body line goes into the text, after the company and " · ". The sub-text
        // joins category and company.
        val message = arrayOf(
            "notification_id" to "n1", "title" to "Angebot", "body" to "Sale today\nDetails",
            "company_name" to "Acme", "category_label" to "Markt", "accent_color" to "#000000", "url" to "/market",
        )
        receive(*message)
        val notification = posted("n1")
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals("Angebot", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Acme · Sale today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Markt · Acme", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        // The accent #000000 is not used as sent; the test expects this gray instead.
        assertEquals(Color.rgb(0x47, 0x47, 0x47), notification.color)

        // The same id replaces the existing notification, so the count stays 1. A message without
        // an id still posts, as a second notification.
        receive(*message)
        assertEquals(1, notifications.size())
        receive("title" to "Ohne Id")
        assertEquals(2, notifications.size())

        // The content intent targets MainActivity and carries the data's url as EXTRA_PUSH_URL.
        // Launching it loads that path under the game host.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("/market", tap.getStringExtra(MainActivity.EXTRA_PUSH_URL))
        assertEquals("https://game.example/market", AppHost.web(AppHost.launch(tap).get()).lastLoadedUrl)
    }

    @Test
    fun imageBecomesLargeIconAndBigPictureUnlessItsDownloadFails() {
        // A 300x200 PNG served on a free local port (port 0). The second URL has no handler, so
        // the server answers 404.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/img.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        // The server is already stopped when the assertions run, yet img has its pictures. So
        // receive finishes each download before it returns.
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            receive("notification_id" to "img", "title" to "Bild", "image_url" to "$base/img.png")
            receive("notification_id" to "gone", "title" to "Kein Bild", "image_url" to "$base/missing.png")
        } finally {
            server.stop(0)
        }
        assertNotNull(posted("img").getLargeIcon())
        assertNotNull(posted("img").extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE))
        // A failed download still posts the notification, only without a large icon or big
        // picture.
        assertNull(posted("gone").getLargeIcon())
        assertNull(posted("gone").extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE))
    }

    @Test
    fun textSubTextAccentAndFallbacks() {
        val amber = app.getColor(R.color.anno_amber)
        // Case a takes the first body line as text. Case b has only message, whose first line is
        // empty, so the text is the company and the big text joins the company with the rest. Case
        // c has no company, so the sub-text is the category. Case d has nothing, so title and
        // sub-text fall back to WiSim and the text is empty.
        receive("notification_id" to "a", "body" to "Acme: neu\nmehr", "company_name" to "Acme", "accent_color" to "#FFCC00")
        receive("notification_id" to "b", "message" to "\nZweite Zeile", "company_name" to "Acme", "accent_color" to "kein")
        receive("notification_id" to "c", "title" to "T", "body" to "Nur Text", "category_label" to "Markt")
        receive("notification_id" to "d")

        fun text(id: String, key: String) = posted(id).extras.getCharSequence(key)?.toString()
        assertEquals(listOf("Acme: neu", "Acme", "Nur Text", ""), listOf("a", "b", "c", "d").map { text(it, Notification.EXTRA_TEXT) })
        assertEquals(listOf("Acme: neu\nmehr", "Acme\nZweite Zeile", "Nur Text", ""), listOf("a", "b", "c", "d").map { text(it, Notification.EXTRA_BIG_TEXT) })
        assertEquals(listOf("Acme", "Acme", "Markt", "WiSim"), listOf("a", "b", "c", "d").map { text(it, Notification.EXTRA_SUB_TEXT) })
        assertEquals(listOf("WiSim", "WiSim", "T", "WiSim"), listOf("a", "b", "c", "d").map { text(it, Notification.EXTRA_TITLE) })
        // Only the parseable accent in a is used. The invalid "kein" and the missing ones give
        // R.color.anno_amber.
        assertEquals(listOf(Color.rgb(0xFF, 0xCC, 0x00), amber, amber, amber), listOf("a", "b", "c", "d").map { posted(it).color })
    }

    @Test
    fun pageClearsOneOrAllNotifications() {
        // Posted before any activity is launched, so they are not suppressed.
        receive("notification_id" to "n1", "title" to "Eins")
        receive("notification_id" to "n2", "title" to "Zwei")
        val bridge = AppHost.bridge(AppHost.launch().get())

        // A blank id clears nothing, a real id removes only its own tag, and clearNotifications
        // removes the rest.
        bridge.clearNotification(" ")
        assertEquals(2, notifications.size())
        bridge.clearNotification("n1")
        assertEquals(listOf(PushNotificationIds.tag("n2")), notifications.activeNotifications.map { it.tag })
        bridge.clearNotifications()
        assertEquals(0, notifications.size())
    }
}
