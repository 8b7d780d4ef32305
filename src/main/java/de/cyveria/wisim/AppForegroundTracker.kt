package de.cyveria.wisim

/**
 * Tracks whether the app is in the foreground so FCM can suppress system tray
 * notifications while it is.
 */
object AppForegroundTracker {
    /**
     * Set from the UI side but read on the FCM service thread, so writes must be visible across
     * threads.
     */
    @Volatile
    var isInForeground: Boolean = false
        private set

    fun onEnterForeground() {
        isInForeground = true
    }

    fun onLeaveForeground() {
        isInForeground = false
    }
}
