package de.cyveria.wisim

import android.content.DialogInterface

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The app's start under Robolectric (see README): launches MainActivity from the launcher intent,
 * or from a VIEW intent carrying -Dlink=..., and prints what it shows. -Dpress=A,B presses the
 * dialog buttons whose texts start so, in turn; -Daccount=... is the Google account on the "device".
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)

    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        val activity = AppHost.launch(if (link.isBlank()) AppHost.launcherIntent() else AppHost.viewIntent(link)).get()
        GoogleSignInStandIn.install(activity, System.getProperty("account")?.takeIf { it.isNotBlank() })
        AppHost.idle(1000)
        show(activity)
        for (text in System.getProperty("press").orEmpty().split(',').filter { it.isNotBlank() }) {
            val dialog = AppHost.dialog() ?: break
            val which = buttons.firstOrNull { dialog.getButton(it)?.text?.startsWith(text.trim()) == true } ?: break
            println("> " + text.trim())
            AppHost.press(dialog, which)
            AppHost.idle(1000)
            show(activity)
        }
    }

    private fun show(activity: MainActivity) {
        val web = AppHost.web(activity)
        println("WebView loaded: " + web.lastLoadedUrl)
        web.lastEvaluatedJavascript?.takeIf { "__wisim" in it }?.let { println("Page script: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        AppHost.dialog()?.let { dialog ->
            println("Dialog: " + AppHost.title(dialog))
            for (which in buttons) {
                dialog.getButton(which)?.takeIf { it.text.isNotEmpty() }?.let { println("  [" + it.text + "]") }
            }
        }
    }
}
