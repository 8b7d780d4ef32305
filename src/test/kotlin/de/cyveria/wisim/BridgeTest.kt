/*
 * Drives the announcement and device-info methods of the object the activity registered as
 * WiSimAndroid. The tests call these methods straight from the test thread, not from page script,
 * then check the dialog, AppPrefs and the script evaluated back into the page. Each test starts
 * through start(), so the only dialog that can be on top is one the bridge opened. tearDown stops
 * every launched activity, so the next test begins with none in front.
 */
package de.cyveria.wisim

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 8 (announcements) and 9 (device info), through the bridge the activity registered. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppHost.stopAll()

    /**
     * Depth-first search for the first WebView under a view. A WebView returns itself, a ViewGroup
     * tries its children in index order, and any other view gives null. It is used to reach the
     * WebView inside the announcement dialog's window.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /** Starts past the early-access notice, so that the dialog on top is the page's. */
    private fun start(): MainActivity {
        // Both marks are written before launch, because SignInTest shows that a first start puts
        // the notice and prompt dialogs on top. Without them, AppHost.dialog() would return one of
        // those instead.
        AppPrefs(app).markEarlyAccessNoticeSeen()
        AppPrefs(app).markGoogleSignInPromptSeen()
        return AppHost.launch().get()
    }

    @Test
    fun announcementShowsOnceAndIsDismissedOnThePage() {
        val activity = start()
        val web = AppHost.web(activity)
        // Two announcements in a row. The single shown dialog asserted below proves the second
        // does not stack on the first.
        AppHost.bridge(activity).presentAnnouncement("a1", "Neue Karte", "<p>Hallo</p><script>x()</script>", "Update")
        AppHost.bridge(activity).presentAnnouncement("a2", "Zweite", "<p>Zwei</p>", "")
        val dialog = AppHost.dialog()!!
        assertEquals("Update · Neue Karte", AppHost.title(dialog))
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // The body reaches the dialog's own WebView through loadDataWithBaseURL. Script tags are
        // removed and the other markup stays.
        val html = shadowOf(findWebView(dialog.window!!.decorView)!!).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<p>Hallo</p>"))
        assertFalse(html.contains("<script"))

        // The positive button records the id as seen and sends the page a dismiss call. That call
        // is wrapped in an existence check and a try, so a page without the hook does not throw.
        AppHost.press(dialog)
        assertTrue(AppPrefs(app).hasSeenAnnouncement("a1"))
        assertEquals(
            "(function(){ try { if (window.__wisimDismissAnnouncement) { window.__wisimDismissAnnouncement(\"a1\"); } } catch(e) {} })();",
            web.lastEvaluatedJavascript,
        )

        // finishPage evaluates its own script first, so the script checked next can only come from
        // the repeat call. Repeating a seen id shows no dialog but still sends the dismiss to the
        // page.
        AppHost.finishPage(activity)
        AppHost.bridge(activity).presentAnnouncement("a1", "Neue Karte", "<p>Hallo</p>", "Update")
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(web.lastEvaluatedJavascript.contains("window.__wisimDismissAnnouncement(\"a1\")"))

        AppHost.finishPage(activity)
        // A blank id is ignored: no dialog opens and no dismiss call replaces the script that
        // finishPage just evaluated.
        AppHost.bridge(activity).presentAnnouncement(" ", "Leer", "<p>x</p>", "")
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertFalse(web.lastEvaluatedJavascript.contains("__wisimDismissAnnouncement"))
    }

    @Test
    fun announcementHtmlIsCleanedAndTheLabelEscaped() {
        val activity = start()
        // Handlers in any letter case, with a space before "=" (OnError =) or in single quotes,
        // are renamed to data-stripped and keep their values. The script element is dropped whole,
        // content included.
        val body = "<script type=\"x\">alert(1)</script><img src=\"k.png\" OnError =\"steal()\">" +
            "<a href=\"/m\" onclick='go()'>Markt</a><p>Gewinn</p>"
        AppHost.bridge(activity).presentAnnouncement("a3", "Titel", body, "Q&A <neu>")
        val dialog = AppHost.dialog()!!
        val html = shadowOf(findWebView(dialog.window!!.decorView)!!).lastLoadDataWithBaseURL.data

        assertEquals("Q&A <neu> · Titel", AppHost.title(dialog))
        // The cleaned body is wrapped in a div of class content.
        assertTrue(html.contains(
            "<div class=\"content\"><img src=\"k.png\" data-stripped=\"steal()\">" +
                "<a href=\"/m\" data-stripped='go()'>Markt</a><p>Gewinn</p></div>",
        ))
        // The label is HTML-escaped inside the page markup (& to &amp;, < to &lt;) but shown raw
        // in the dialog title.
        assertTrue(html.contains(">Q&amp;A &lt;neu&gt;"))
    }

    @Test
    fun deviceInfoTokenAndStableUuid() {
        val activity = start()
        // getDeviceInfo returns a JSON string. With no token saved yet, fcmToken is empty and
        // deviceUuid equals what getDeviceUuid returns.
        val info = JSONObject(AppHost.bridge(activity).getDeviceInfo())
        val uuid = AppHost.bridge(activity).getDeviceUuid()

        assertEquals("android", info.getString("platform"))
        assertEquals(uuid, info.getString("deviceUuid"))
        assertEquals("", info.getString("fcmToken"))
        assertEquals("1.0.17", info.getString("appVersion"))
        assertEquals(Build.MODEL, info.getString("deviceModel"))
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"))
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"))
        assertNotEquals("", uuid)
        assertEquals(uuid, AppHost.bridge(activity).getDeviceUuid())

        // The token is saved straight into PushTokenStore and the activity is relaunched. This
        // shows that the UUID and the token come from storage that outlives the activity.
        PushTokenStore(app).saveToken("token-1")
        AppHost.stopAll()
        val restarted = AppHost.launch().get()
        assertEquals(uuid, AppHost.bridge(restarted).getDeviceUuid())
        assertEquals("token-1", AppHost.bridge(restarted).getFcmToken())
        assertEquals("token-1", JSONObject(AppHost.bridge(restarted).getDeviceInfo()).getString("fcmToken"))
    }
}
