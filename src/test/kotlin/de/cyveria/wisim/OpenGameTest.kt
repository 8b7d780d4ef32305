/*
 * Checks what a plain launcher start gives: the URL loaded, the WebView settings, cookie
 * acceptance, the registered bridge, and the progress bar around a page load. tearDown also
 * removes all cookies, because CookieManager state outlives the activity and a session cookie
 * changes the start URL.
 */
package de.cyveria.wisim

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: open the game. */
@RunWith(RobolectricTestRunner::class)
class OpenGameTest {
    @After
    fun tearDown() {
        AppHost.stopAll()
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun opensLoginWithWebViewBridgeAndProgress() {
        val activity = AppHost.launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)

        assertEquals("https://game.example/login", web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" WiSimAndroid/1.0.17"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(web.getJavascriptInterface("WiSimAndroid") is WiSimWebAppInterface)

        // Drives a page load by hand. onPageStarted shows the progress bar. After progress reaches
        // 100, onPageFinished hides the bar and evaluates a script that marks the page as native
        // and signals 'wisim-android-ready'.
        web.webViewClient.onPageStarted(webView, web.lastLoadedUrl, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        web.webChromeClient.onProgressChanged(webView, 100)
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        assertEquals(View.GONE, progressBar.visibility)
        assertTrue(web.lastEvaluatedJavascript.contains("window.WiSimAndroidApp.isNative = true"))
        assertTrue(web.lastEvaluatedJavascript.contains("'wisim-android-ready'"))
    }

    @Test
    fun opensRootWithAnySessionCookie() {
        // Each of these cookie names on the game host is enough to load the game root instead of
        // login. Cookies are cleared before each case, so only one is set at a time.
        for (cookie in listOf("wisim-session", "remember_web", "laravel_session")) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().setCookie("https://game.example", "$cookie=abc")
            val web = AppHost.web(AppHost.launch().get())
            assertEquals(cookie, "https://game.example", web.lastLoadedUrl)
        }
    }
}
