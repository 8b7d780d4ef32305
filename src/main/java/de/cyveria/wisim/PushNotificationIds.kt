package de.cyveria.wisim

/**
 * Maps push notification ids to the tag and numeric id used for system tray notifications.
 */
object PushNotificationIds {
    private const val TAG_PREFIX = "wisim_n_"

    fun tag(notificationId: String): String = "$TAG_PREFIX$notificationId"

    /**
     * Clears the sign bit so the result is never negative. Different ids can hash to the same
     * value.
     */
    fun numericId(notificationId: String): Int = notificationId.hashCode() and Int.MAX_VALUE
}
