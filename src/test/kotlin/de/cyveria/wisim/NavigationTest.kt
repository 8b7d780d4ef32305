/*
 * Checks how intents become the URL the WebView loads, which URLs stay in the WebView and which go
 * to other apps, which origins get location, and what back does. Results are read from the
 * ShadowWebView and the shadow activity. The WebViewClient and WebChromeClient are called directly
 * with hand-made arguments, since nothing drives them under Robolectric.
 */
package de.cyveria.wisim

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 (open a link), 3 (link policy) and 4 (back). */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @After
    fun tearDown() = AppHost.stopAll()

    @Test
    fun opensTheLinkAtStartAndFromANewIntent() {
        val controller = AppHost.launch(AppHost.viewIntent("/market"))
        assertEquals("https://game.example/market", AppHost.web(controller.get()).lastLoadedUrl)

        // An intent delivered to the running activity through newIntent also loads its URL, here
        // taken from the EXTRA_PUSH_URL extra.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_PUSH_URL, "https://game.example/inbox"))
        assertEquals("https://game.example/inbox", AppHost.web(controller.get()).lastLoadedUrl)
    }

    @Test
    fun rewritesLinksToTheGameAndLoadsOnlyGameUrls() {
        val cases = listOf(
            AppHost.viewIntent("market/1") to "https://game.example/market/1",
            AppHost.viewIntent("http://localhost:8000/market?tab=2") to "https://game.example/market?tab=2",
            Intent().putExtra("push_url", " /inbox ") to "https://game.example/inbox",
            Intent().putExtra("url", "https://shop.game.example/a") to "https://shop.game.example/a",
            Intent().putExtra("action_url", "/b") to "https://game.example/b",
            Intent().putExtra("link", "/c") to "https://game.example/c",
            AppHost.viewIntent("https://other.example/market") to "https://game.example/login",
        )
        for ((intent, expected) in cases) {
            // The intent's URI is the assertion message, so a failure names its case. Each case
            // launches its own activity, and tearDown stops them all.
            assertEquals(intent.toUri(0), expected, AppHost.web(AppHost.launch(intent).get()).lastLoadedUrl)
        }
    }

    @Test
    fun keepsGameAndGoogleSignInInTheWebViewAndHandsOtherLinksOn() {
        val activity = AppHost.launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        // Clears anything started during launch, so nextStartedActivity below sees only what the
        // client starts.
        shadowOf(activity).clearNextStartedActivities()

        // Returning false keeps the load in the WebView. Game and Google sign-in hosts start no
        // activity.
        for (url in listOf("https://game.example/market", "https://accounts.google.com/o/oauth2", "https://lh3.googleusercontent.com/a")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
            assertNull(url, shadowOf(activity).nextStartedActivity)
        }
        // Any other URL, mailto and tel included, returns true and is handed on as an ACTION_VIEW
        // intent carrying the URL unchanged.
        for (url in listOf("https://other.example/", "mailto:team@game.example", "tel:+4930123")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test
    fun grantsLocationToTheGameOnly() {
        val activity = AppHost.launch().get()
        val chrome = AppHost.web(activity).webChromeClient
        val answers = mutableMapOf<String, Boolean>()
        for (origin in listOf("https://game.example", "https://other.example")) {
            // The callback records each origin's answer, so the map shows that only the game
            // origin is allowed.
            chrome.onGeolocationPermissionsShowPrompt(origin) { o, allow, _ -> answers[o] = allow }
        }
        assertEquals(mapOf("https://game.example" to true, "https://other.example" to false), answers)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = AppHost.launch().get()
        val web = AppHost.web(activity)

        // setCanGoBack sets what the shadow reports. With history, back calls goBack and the
        // activity stays open; without it, goBack is not called again and the activity finishes.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    /**
     * A main-frame GET request with a gesture, since shouldOverrideUrlLoading reads its URL from a
     * WebResourceRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
