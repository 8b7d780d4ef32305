package de.cyveria.wisim

import android.content.Intent
import android.net.Uri
import android.os.Looper

import com.google.firebase.provider.FirebaseInitProvider

import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app under Robolectric the way Android does, after doing the host's part that
 * Robolectric leaves out: it registers the manifest's content providers but doesn't create them,
 * so Firebase's FirebaseInitProvider is created here. The start and the tests share it.
 */
object AppHost {
    private const val FIREBASE_INIT_AUTHORITY = "de.cyveria.wisim.firebaseinitprovider"

    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    fun viewIntent(link: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, FIREBASE_INIT_AUTHORITY)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs what the main looper has queued for the next [millis] ms, delayed posts included. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
