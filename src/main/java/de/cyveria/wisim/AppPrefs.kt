/*
 * Persists one-time UI flags in a private SharedPreferences file: booleans for the early-access
 * notice and the Google sign-in prompt, and a string set of announcement ids already shown. Each
 * has-method reads with a false or empty default, and each mark-method writes asynchronously with
 * apply.
 */
package de.cyveria.wisim

import android.content.Context

class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasSeenEarlyAccessNotice(): Boolean =
        prefs.getBoolean(KEY_EARLY_ACCESS_SEEN, false)

    fun markEarlyAccessNoticeSeen() {
        prefs.edit().putBoolean(KEY_EARLY_ACCESS_SEEN, true).apply()
    }

    fun hasSeenAnnouncement(id: String): Boolean =
        prefs.getStringSet(KEY_SEEN_ANNOUNCEMENTS, emptySet())?.contains(id) == true

    fun markAnnouncementSeen(id: String) {
        // The stored set is copied before adding, because the set returned by getStringSet must
        // not be modified; the copy is then written back whole.
        val next = prefs.getStringSet(KEY_SEEN_ANNOUNCEMENTS, emptySet())
            ?.toMutableSet()
            ?: mutableSetOf()
        next.add(id)
        prefs.edit().putStringSet(KEY_SEEN_ANNOUNCEMENTS, next).apply()
    }

    fun hasSeenGoogleSignInPrompt(): Boolean =
        prefs.getBoolean(KEY_GOOGLE_SIGNIN_PROMPT_SEEN, false)

    fun markGoogleSignInPromptSeen() {
        prefs.edit().putBoolean(KEY_GOOGLE_SIGNIN_PROMPT_SEEN, true).apply()
    }

    companion object {
        private const val PREFS = "wisim_app"
        private const val KEY_EARLY_ACCESS_SEEN = "early_access_notice_seen"
        private const val KEY_SEEN_ANNOUNCEMENTS = "seen_announcement_ids"
        private const val KEY_GOOGLE_SIGNIN_PROMPT_SEEN = "google_signin_prompt_seen"
    }
}
