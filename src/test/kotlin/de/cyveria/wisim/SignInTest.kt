/*
 * Follows the first-start dialogs and the Google sign-in path. A fresh start shows a
 * non-cancelable early-access notice and then a sign-in prompt, and once they are answered a later
 * launch shows neither. Sign-in tests call GoogleSignInStandIn.install after launch, then idle the
 * main looper, because the provider answers from a post. A result reaches the page as a
 * window.__wisimGoogleIdToken call. tearDown clears cookies because a session cookie skips the
 * prompt.
 */
package de.cyveria.wisim

import android.content.DialogInterface
import android.webkit.CookieManager

import java.util.Base64

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5 (early-access notice), 6 (sign-in prompt) and 7 (native Google sign-in). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        AppHost.stopAll()
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun noticeShowsOnceOnFirstStartThenLeadsToThePrompt() {
        AppHost.launch()
        AppHost.idle(1000)
        val notice = AppHost.dialog()!!
        assertEquals(app.getString(R.string.early_access_title), AppHost.title(notice))
        assertFalse(shadowOf(notice).isCancelable)

        // Pressing the notice's positive button puts the prompt on top at once.
        AppHost.press(notice)
        val prompt = AppHost.dialog()!!
        assertEquals(app.getString(R.string.google_signin_title), AppHost.title(prompt))
        AppHost.press(prompt, DialogInterface.BUTTON_NEGATIVE)

        // The dialog count is recorded so the next assertion can show that the second launch adds
        // none.
        val shown = ShadowDialog.getShownDialogs().size
        AppHost.launch()
        AppHost.idle(1000)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun promptLaterLoadsLogin() {
        // Even with a /market link, the prompt's negative button loads the login page.
        val activity = AppHost.launch(AppHost.viewIntent("/market")).get()
        AppHost.press(AppHost.dialog()!!)
        AppHost.press(AppHost.dialog()!!, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("https://game.example/login", AppHost.web(activity).lastLoadedUrl)
    }

    @Test
    fun promptIsSkippedAndCountsAsSeenWithASessionCookie() {
        // With a session cookie, no prompt follows the notice, yet the prompt still counts as
        // seen.
        CookieManager.getInstance().setCookie("https://game.example", "wisim-session=abc")
        AppHost.launch()
        AppHost.press(AppHost.dialog()!!)
        assertNull(AppHost.dialog())
        assertTrue(AppPrefs(app).hasSeenGoogleSignInPrompt())
    }

    @Test
    fun promptYesSignsInAndHandsTheTokenToThePage() {
        val activity = AppHost.launch().get()
        // install runs after launch because it changes the activity's own base context and package
        // manager.
        GoogleSignInStandIn.install(activity, "player@example.com")
        AppHost.press(AppHost.dialog()!!)
        // Positive on the notice, then positive on the prompt, starts sign-in. idle(600) lets the
        // provider's posted answer arrive.
        AppHost.press(AppHost.dialog()!!)
        AppHost.idle(600)

        val script = AppHost.web(activity).lastEvaluatedJavascript
        // The token is taken from the script call, and its middle segment is Base64url-decoded.
        // This shows the aud claim, built from the request, is the app's web client id.
        val token = Regex("window.__wisimGoogleIdToken\\(\"([^\"]+)\"\\)").find(script)!!.groupValues[1]
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        assertEquals(BuildConfig.GOOGLE_WEB_CLIENT_ID, claims.getString("aud"))
        assertEquals("player@example.com", claims.getString("email"))
    }

    @Test
    fun pageRequestRunsOneSignInAtATimeAndOpensTheGameFirst() {
        val activity = AppHost.launch().get()
        GoogleSignInStandIn.install(activity, "player@example.com")
        // With the WebView off the game, a page request must first load the game login.
        activity.findViewById<android.webkit.WebView>(R.id.webView).loadUrl("about:blank")

        // A second request while the first is pending is dropped, so the provider sees one
        // request. Once the result is in, the next request is accepted.
        AppHost.bridge(activity).requestGoogleSignIn()
        AppHost.bridge(activity).requestGoogleSignIn()
        AppHost.idle(600)
        assertEquals(1, GoogleSignInStandIn.requests)
        assertEquals("https://game.example/login", AppHost.web(activity).lastLoadedUrl)
        assertTrue(AppHost.web(activity).lastEvaluatedJavascript.contains("window.__wisimGoogleIdToken(\""))

        AppHost.bridge(activity).requestGoogleSignIn()
        AppHost.idle(600)
        assertEquals(2, GoogleSignInStandIn.requests)
    }

    @Test
    fun theTokenReachesOnlyAGamePage() {
        val activity = AppHost.launch().get()
        GoogleSignInStandIn.install(activity, "player@example.com")
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
        AppHost.bridge(activity).requestGoogleSignIn()
        AppHost.idle()
        // With the WebView on a Google sign-in page, no token call is evaluated.
        webView.loadUrl("https://accounts.google.com/signin")
        AppHost.idle(600)
        assertFalse(AppHost.web(activity).lastEvaluatedJavascript.orEmpty().contains("__wisimGoogleIdToken(\""))

        // A Google URL whose query names the game host is still not a game page. The request loads
        // the game login first, and the token goes there.
        webView.loadUrl("https://accounts.google.com/signin?continue=https://game.example/")
        AppHost.bridge(activity).requestGoogleSignIn()
        AppHost.idle(600)
        assertEquals("https://game.example/login", AppHost.web(activity).lastLoadedUrl)
        assertTrue(AppHost.web(activity).lastEvaluatedJavascript.contains("window.__wisimGoogleIdToken(\""))
    }

    @Test
    fun closingTheSheetTellsThePage() {
        val activity = AppHost.launch().get()
        // A null account makes the provider cancel, and the page hears this as
        // __wisimGoogleSignInCancelled.
        GoogleSignInStandIn.install(activity, null)
        AppHost.bridge(activity).requestGoogleSignIn()
        AppHost.idle(600)
        assertTrue(AppHost.web(activity).lastEvaluatedJavascript.contains("window.__wisimGoogleSignInCancelled()"))
    }

    @Test
    fun withoutAProviderFallsBackToTheWebLogin() {
        val activity = AppHost.launch().get()
        // With no provider registered and the framework credential service removed, the native
        // attempt fails. A toast shows and the web Google redirect loads instead.
        GoogleSignInStandIn.install(activity, null, withProvider = false)
        AppHost.bridge(activity).requestGoogleSignIn()
        AppHost.idle(600)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Native Google-Login fehlgeschlagen"))
        assertEquals("https://game.example/auth/google/redirect", AppHost.web(activity).lastLoadedUrl)
    }
}
