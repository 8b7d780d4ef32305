package de.cyveria.wisim

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.provider.FirebaseInitProvider

import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/**
 * Starts the app under Robolectric the way Android does, after doing the host's part that
 * Robolectric leaves out: it registers the manifest's content providers but doesn't create them,
 * so Firebase's FirebaseInitProvider is created here. The start and the tests share it; tests
 * call [stopAll] afterwards, so that no activity stays in front for the next test.
 */
object AppHost {
    private const val FIREBASE_INIT_AUTHORITY = "de.cyveria.wisim.firebaseinitprovider"
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    fun viewIntent(link: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, FIREBASE_INIT_AUTHORITY)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
    }

    fun stopAll() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
    }

    /** Runs what the main looper has queued for the next [millis] ms, delayed posts included. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    fun web(activity: MainActivity): ShadowWebView = shadowOf(activity.findViewById<WebView>(R.id.webView))

    /** The object the activity registered for the page as "WiSimAndroid". */
    fun bridge(activity: MainActivity) = web(activity).getJavascriptInterface("WiSimAndroid") as WiSimWebAppInterface

    /** The page's part: the WebView under Robolectric never finishes a page itself. */
    fun finishPage(activity: MainActivity) {
        web(activity).webViewClient.onPageFinished(activity.findViewById(R.id.webView), web(activity).lastLoadedUrl)
    }

    /** The dialog on top, or null when none shows. */
    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun title(dialog: AlertDialog): CharSequence? =
        dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text

    fun press(dialog: AlertDialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog.getButton(which).performClick()
        idle()
    }
}
