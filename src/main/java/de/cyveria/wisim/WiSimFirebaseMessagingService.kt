/*
 * Turns incoming FCM messages into system tray notifications, but only while the app is not in the
 * foreground. onMessageReceived reads title, body, link and styling fields from the notification
 * payload or the data map, downloads and scales an optional image, and builds a notification whose
 * tap opens MainActivity with the link as an extra. Messages carrying a notification_id are posted
 * under a tag from PushNotificationIds so the web bridge can cancel them later; the others get a
 * clock-based id. New tokens go to PushTokenStore.
 */
package de.cyveria.wisim

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.ColorUtils

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.max
import kotlin.math.min

class WiSimFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushTokenStore(this).saveToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // No system tray notification while the app is in the foreground.
        if (AppForegroundTracker.isInForeground) return

        // Android 8+ drops notifications posted to a channel that does not exist, so the channel
        // is registered before each post.
        ensureChannel()

        // Each text field falls back from the notification payload to alternative data keys; the
        // title ends at the app name and the body at an empty string.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        val body = message.notification?.body
            ?: message.data["body"]
            ?: message.data["message"]
            ?: ""
        val actionUrl = message.data["url"]
            ?: message.data["action_url"]
            ?: message.data["link"]
        val notificationId = message.data["notification_id"]?.takeIf { it.isNotBlank() }
        val companyName = message.data["company_name"]?.takeIf { it.isNotBlank() }
        val categoryLabel = message.data["category_label"]?.takeIf { it.isNotBlank() }
        val accentHex = message.data["accent_color"]?.takeIf { it.isNotBlank() }
        val imageUrl = message.data["image_url"]?.takeIf { it.isNotBlank() }
        val accentColor = parseAccentColor(accentHex) ?: getColor(R.color.anno_amber)

        // The downloaded image becomes the big picture, and a rounded square crop of it becomes
        // the large icon.
        val bitmap = loadBitmap(imageUrl)
        val largeIcon = bitmap?.let { toRoundedBitmap(it) }

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!actionUrl.isNullOrBlank()) putExtra(MainActivity.EXTRA_PUSH_URL, actionUrl)
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code keeps PendingIntents of different notifications apart; with
        // FLAG_UPDATE_CURRENT, two messages sharing an id, link or title share one PendingIntent,
        // and the later extras replace the earlier ones.
        val requestCode = (notificationId ?: actionUrl ?: title).hashCode()
        val pendingIntent = PendingIntent.getActivity(this, requestCode, launchIntent, pendingFlags)

        val collapsed = buildCollapsedText(companyName, body)
        val expanded = buildExpandedText(companyName, body)

        val builder = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(collapsed)
            .setColor(accentColor)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        if (!categoryLabel.isNullOrBlank() && !companyName.isNullOrBlank()) {
            builder.setSubText("$categoryLabel · $companyName")
        } else if (!companyName.isNullOrBlank()) {
            builder.setSubText(companyName)
        } else if (!categoryLabel.isNullOrBlank()) {
            builder.setSubText(categoryLabel)
        } else {
            builder.setSubText(getString(R.string.app_name))
        }

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        // Passing null to bigLargeIcon hides the large icon while expanded, so only the big
        // picture shows.
        if (bitmap != null) {
            val style = NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap)
                .bigLargeIcon(null as Bitmap?)
                .setSummaryText(expanded)
            builder.setStyle(style)
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(expanded))
        }

        val manager = NotificationManagerCompat.from(this)
        // With a notification_id the tag carries the identity and the id is 0, matching what the
        // web bridge cancels; without one, the id comes from the clock, so successive such
        // notifications normally do not replace each other.
        if (notificationId != null) {
            manager.notify(PushNotificationIds.tag(notificationId), 0, builder.build())
        } else {
            manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), builder.build())
        }
    }

    /**
     * Uses the trimmed first body line, prefixed with the company unless the line already starts
     * with it. Example: company "Acme" and body "Ready\nMore" give "Acme · Ready"; an empty body
     * gives "Acme".
     */
    private fun buildCollapsedText(companyName: String?, body: String): String {
        val firstLine = body.lineSequence().firstOrNull()?.trim() ?: ""
        if (companyName.isNullOrBlank() || firstLine.startsWith(companyName)) {
            return firstLine.ifBlank { if (!companyName.isNullOrBlank()) companyName else body }
        }
        if (companyName.isNotBlank() && firstLine.isNotBlank()) {
            return "$companyName · $firstLine"
        }
        return firstLine.ifBlank { companyName ?: body }
    }

    /**
     * The whole trimmed body, with the company on its own first line unless the body already
     * begins with it.
     */
    private fun buildExpandedText(companyName: String?, body: String): String {
        val trimmed = body.trim()
        if (companyName.isNullOrBlank() || trimmed.startsWith(companyName)) {
            return trimmed
        }
        return "$companyName\n$trimmed"
    }

    /**
     * Colors with luminance below 0.18 are mixed 28% toward white; pure black becomes channels of
     * about 71. Strings that fail to parse yield null.
     */
    private fun parseAccentColor(hex: String?): Int? {
        if (hex.isNullOrBlank()) return null
        return try {
            val color = Color.parseColor(hex)
            if (ColorUtils.calculateLuminance(color) < 0.18) {
                ColorUtils.blendARGB(color, Color.WHITE, 0.28f)
            } else {
                color
            }
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Uses 4.5 s connect and read timeouts; any failure, including an undecodable stream, returns
     * null so the text style is used instead.
     */
    private fun loadBitmap(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4500
                readTimeout = 4500
                instanceFollowRedirects = true
                doInput = true
                connect()
            }
            connection.inputStream.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream) ?: return null
                scaleDown(bitmap, 720)
            }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Example: 1440×900 with maxEdge 720 gives scale 0.5 and 720×450; images already within the
     * limit are returned unchanged.
     */
    private fun scaleDown(bitmap: Bitmap, maxEdge: Int): Bitmap {
        val largest = max(bitmap.width, bitmap.height)
        if (largest <= maxEdge) return bitmap
        val scale = maxEdge.toFloat() / largest
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Draws a rounded square as large as the shorter side, then with SRC_IN paints the source only
     * inside it, centered. Example: 720×450 gives a 450 square with dx -135.
     */
    private fun toRoundedBitmap(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = Rect(0, 0, size, size)
        val rectF = RectF(rect)
        val radius = 10f * resources.displayMetrics.density
        canvas.drawRoundRect(rectF, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val dx = -((source.width - size) / 2f)
        val dy = -((source.height - size) / 2f)
        canvas.drawBitmap(source, dx, dy, paint)
        return output
    }

    private fun ensureChannel() {
        val channel = NotificationChannel(
            getString(R.string.default_notification_channel_id),
            getString(R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.default_notification_channel_description)
            enableLights(true)
            lightColor = getColor(R.color.anno_amber)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
