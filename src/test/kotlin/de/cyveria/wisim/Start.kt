package de.cyveria.wisim

import android.content.DialogInterface
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric (see README): launches MainActivity from the launcher intent,
 * or from a VIEW intent carrying -Dlink=..., and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isBlank()) AppHost.launcherIntent() else AppHost.viewIntent(link)
        val activity = AppHost.launch(intent).get()
        AppHost.idle(1000)

        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        if (dialog != null && dialog.isShowing) {
            println("Dialog: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
                dialog.getButton(which)?.takeIf { it.text.isNotEmpty() }?.let { println("  [" + it.text + "]") }
            }
        }
    }
}
