/*
 * Hosts the web game in a full-screen WebView and bridges it to native Android features. onCreate
 * wires the WebView, back handling, push-notification permission and the FCM token, then loads a
 * start URL taken from the launch intent or chosen by the session cookie. Onboarding runs in a
 * fixed order: the early-access notice first, then a one-time Google sign-in prompt. Native
 * results (Google ID token, cancellation, announcement dismissal, device and token info) reach the
 * page by running JavaScript that calls window hooks or fills window.WiSimAndroidApp. URL checks
 * keep in-app navigation on game and Google sign-in hosts and hand everything else to other apps.
 */
package de.cyveria.wisim

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.messaging.FirebaseMessaging

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra read by resolveStartUrl with second priority, after the intent's data URI.
         */
        const val EXTRA_PUSH_URL = "push_url"
        private const val TAG = "WiSimGoogleSignIn"
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var tokenStore: PushTokenStore
    private lateinit var appPrefs: AppPrefs

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. The callback refreshes the FCM token whether or not the
     * permission was granted.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            refreshFcmToken()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tokenStore = PushTokenStore(this)
        appPrefs = AppPrefs(this)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        // Order matters: the WebView must be configured and the JS interface added before the
        // first loadUrl, or the first page would load without them.
        configureWebView()
        configureBackNavigation()
        ensureNotificationPermission()
        refreshFcmToken()
        // On first run the 900 ms delayed prompt below returns early because the notice is not yet
        // confirmed. Confirming the notice calls maybePromptGoogleSignIn itself, so the sign-in
        // prompt always follows the notice.
        maybeShowEarlyAccessNotice()

        val startUrl = resolveStartUrl(intent) ?: defaultStartUrl()
        webView.loadUrl(startUrl)
        webView.postDelayed({ maybePromptGoogleSignIn() }, 900L)
    }

    override fun onStart() {
        super.onStart()
        AppForegroundTracker.onEnterForeground()
    }

    override fun onStop() {
        // Reports leaving the foreground before super.onStop, the reverse of onStart's order.
        AppForegroundTracker.onLeaveForeground()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. The page only changes if the
        // intent resolves to a game URL; otherwise the current page stays.
        setIntent(intent)
        resolveStartUrl(intent)?.let { webView.loadUrl(it) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Third-party cookies are enabled for this WebView only, and the game's cookies are also
        // read by hasWebSessionCookie.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Appends an app marker with the version name to the WebView's default user agent, so
        // every request carries it.
        settings.userAgentString = "${settings.userAgentString} WiSimAndroid/${BuildConfig.VERSION_NAME}"
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setGeolocationEnabled(true)
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER

        // Exposes a native object to page scripts under WiSimWebAppInterface.JS_NAME, built with
        // this activity and the shared token store.
        webView.addJavascriptInterface(WiSimWebAppInterface(this, tokenStore), WiSimWebAppInterface.JS_NAME)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows only while loading is partway; at 0 and 100 it is hidden.
                progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                progressBar.progress = newProgress
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?,
            ) {
                // A null origin becomes an empty string and is denied. The final false in the
                // invoke call keeps WebView from remembering the decision, so each request asks
                // again.
                val allowed = origin.orEmpty().let { sourceOrigin ->
                    sourceOrigin.contains("game.example") ||
                        sourceOrigin.startsWith(BuildConfig.GAME_URL)
                }
                callback?.invoke(origin, allowed, false)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Returning false lets the WebView load the URL itself; a request without a URL is
                // loaded normally.
                val uri = request?.url ?: return false
                return handleNavigation(uri)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return url?.takeIf { it.isNotBlank() }?.let { handleNavigation(Uri.parse(it)) } ?: false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                // Flushes cookies to storage after each page so a login survives the process being
                // killed.
                CookieManager.getInstance().flush()
                // Page scripts start fresh on every load, so the bridge object and ready event are
                // injected again after each finished page.
                injectBridgeBootstrap()
            }
        }
    }

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback is disabled before re-dispatching so the dispatcher falls
                    // through to the default behaviour (closing the activity) instead of calling
                    // this callback again. It is then re-enabled for later presses.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * Returns true when the WebView must not load the URL. Non-http(s) schemes and hosts outside
     * the game and Google sign-in sets are passed to an external app; if no app can open them the
     * exception is swallowed and the URL is still dropped.
     */
    private fun handleNavigation(uri: Uri): Boolean {
        val host = uri.host?.lowercase().orEmpty()
        val isHttp = uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
        if (!isHttp || (!isGameHost(host) && !isGoogleOAuthHost(host))) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {
            }
            return true
        }
        return false
    }

    /**
     * Matches the bare domain or any subdomain; the leading dot means a host like mygame.example
     * does not match.
     */
    private fun isGameHost(host: String): Boolean =
        host == "game.example" || host.endsWith(".game.example")

    private fun isGoogleOAuthHost(host: String): Boolean {
        if (host.isBlank()) return false
        val exact = setOf(
            "accounts.google.com",
            "accounts.google.de",
            "oauthaccountmanager.googleapis.com",
            "google.com",
        )
        if (host in exact) return true
        return host.endsWith(".googleusercontent.com") || host.endsWith(".gstatic.com")
    }

    private fun resolveStartUrl(intent: Intent?): String? {
        if (intent == null) return null
        // Precedence is data URI, then the push_url extra, then the generic extras. If the data
        // URI is present but rewrites to a non-game URL, null is returned at once and the extras
        // are never examined.
        intent.dataString?.takeIf { it.isNotBlank() }?.let { return rewriteGameUrl(it).takeIf(::isGameUrl) }
        intent.getStringExtra(EXTRA_PUSH_URL)?.takeIf { it.isNotBlank() }?.let { return rewriteGameUrl(it).takeIf(::isGameUrl) }
        // The first non-null of url, action_url, link or a url entry in the extras bundle is used,
        // and it must also rewrite to a game URL.
        return (intent.getStringExtra("url")
            ?: intent.getStringExtra("action_url")
            ?: intent.getStringExtra("link")
            ?: intent.extras?.getString("url"))
            ?.takeIf { it.isNotBlank() }
            ?.let { rewriteGameUrl(it) }
            ?.takeIf(::isGameUrl)
    }

    private fun isGameUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        return (scheme == "https" || scheme == "http") && isGameHost(uri.host?.lowercase().orEmpty())
    }

    private fun rewriteGameUrl(raw: String): String {
        val trimmed = raw.trim()
        // A leading "//" is a scheme-relative URL with its own host, so it is left to the parsing
        // branch below.
        if (trimmed.startsWith("/") && !trimmed.startsWith("//")) {
            val base = BuildConfig.GAME_URL.trimEnd('/')
            return "$base$trimmed"
        }
        return try {
            val uri = Uri.parse(trimmed)
            val host = uri.host?.lowercase().orEmpty()
            if (host != "localhost" && host != "::1" && host.isNotEmpty()) {
                return trimmed
            }
            val gameUri = Uri.parse(BuildConfig.GAME_URL)
            if (host.isEmpty() && !trimmed.contains("://")) {
                val base = BuildConfig.GAME_URL.trimEnd('/')
                val path = trimmed.trimStart('/')
                return "$base/$path"
            }
            uri.buildUpon()
                .scheme(gameUri.scheme ?: "https")
                .encodedAuthority(gameUri.authority ?: "game.example")
                .build()
                .toString()
        } catch (_: Exception) {
            // A parse failure returns the trimmed input, which resolveStartUrl then checks with
            // isGameUrl.
            trimmed
        }
    }

    private fun maybeShowEarlyAccessNotice() {
        // Shown once: the flag is set only when the user confirms, and the dialog cannot be
        // cancelled, so closing the app before confirming shows it again next launch.
        if (appPrefs.hasSeenEarlyAccessNotice()) return

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.early_access_title)
            .setMessage(R.string.early_access_message)
            .setCancelable(false)
            .setPositiveButton(R.string.early_access_confirm) { dialog, _ ->
                appPrefs.markEarlyAccessNoticeSeen()
                dialog.dismiss()
                maybePromptGoogleSignIn()
            }
            .show()
    }

    /**
     * With an existing session the game root is opened; otherwise GAME_URL without trailing slash
     * plus "/login".
     */
    private fun defaultStartUrl(): String =
        if (hasWebSessionCookie()) {
            BuildConfig.GAME_URL
        } else {
            BuildConfig.GAME_URL.trimEnd('/') + "/login"
        }

    private fun hasWebSessionCookie(): Boolean {
        val cookies = CookieManager.getInstance().getCookie(BuildConfig.GAME_URL) ?: return false
        // Substring test on the whole cookie header for GAME_URL, so any of the three cookie names
        // counts as a session.
        return cookies.contains("wisim-session") ||
            cookies.contains("remember_web") ||
            cookies.contains("laravel_session")
    }

    private fun maybePromptGoogleSignIn() {
        // The prompt is shown at most once. With a session cookie it is marked seen without
        // showing. Before the early-access notice is confirmed it returns without marking, so the
        // call from the notice's button can still show it.
        if (appPrefs.hasSeenGoogleSignInPrompt()) return
        if (hasWebSessionCookie()) {
            appPrefs.markGoogleSignInPromptSeen()
            return
        }
        if (!appPrefs.hasSeenEarlyAccessNotice()) return

        // Marked seen before showing, so dismissing or backing out of the dialog also counts as
        // seen.
        appPrefs.markGoogleSignInPromptSeen()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.google_signin_title)
            .setMessage(R.string.google_signin_message)
            .setCancelable(true)
            .setPositiveButton(R.string.google_signin_yes) { dialog, _ ->
                dialog.dismiss()
                startGoogleSignIn()
            }
            .setNegativeButton(R.string.google_signin_later) { dialog, _ ->
                dialog.dismiss()
                // Choosing later opens the web login page only when no session cookie exists.
                if (!hasWebSessionCookie()) {
                    webView.loadUrl(BuildConfig.GAME_URL.trimEnd('/') + "/login")
                }
            }
            .show()
    }

    /**
     * Guards against a second credential request while one is pending; reset in the coroutine's
     * finally block.
     */
    private var googleSignInRunning = false

    fun startGoogleSignIn() {
        if (googleSignInRunning) return
        val serverClientId = BuildConfig.GOOGLE_WEB_CLIENT_ID
        // Without a configured server client ID the native flow cannot run, so the user is told
        // and sent to the web login page.
        if (serverClientId.isBlank()) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.google_signin_missing_client)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            webView.loadUrl(BuildConfig.GAME_URL.trimEnd('/') + "/login")
            return
        }

        googleSignInRunning = true
        val credentialManager = CredentialManager.create(this)
        // One nonce is shared by both credential attempts below, so either token carries the same
        // value.
        val nonce = UUID.randomUUID().toString()

        lifecycleScope.launch {
            try {
                val response = try {
                    val googleIdOption = GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(serverClientId)
                        .setAutoSelectEnabled(false)
                        .setNonce(nonce)
                        .build()
                    credentialManager.getCredential(
                        context = this@MainActivity,
                        request = GetCredentialRequest.Builder()
                            .addCredentialOption(googleIdOption)
                            .build(),
                    )
                } catch (first: GetCredentialException) {
                    // A user cancellation is rethrown to the outer handler and not retried. Any
                    // other failure is retried once with the sign-in-with-Google option; if that
                    // also fails, the outer GetCredentialException handler falls back to the web
                    // redirect.
                    if (first is GetCredentialCancellationException) throw first
                    // Retry with the "Sign in with Google" flow.
                    Log.w(TAG, "GetGoogleIdOption failed: ${first.message}", first)
                    val signInOption = GetSignInWithGoogleOption.Builder(serverClientId)
                        .setNonce(nonce)
                        .build()
                    credentialManager.getCredential(
                        context = this@MainActivity,
                        request = GetCredentialRequest.Builder()
                            .addCredentialOption(signInOption)
                            .build(),
                    )
                }

                val credential = response.credential
                // Only a Google ID token credential is accepted; any other credential type is
                // reported to the page as a cancellation.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    deliverGoogleIdToken(googleCredential.idToken)
                } else {
                    notifyGoogleSignInCancelled()
                }
            } catch (_: GetCredentialCancellationException) {
                notifyGoogleSignInCancelled()
            } catch (throwable: GetCredentialException) {
                Log.e(TAG, "Native Google Sign-In failed: ${throwable.message}", throwable)
                Toast.makeText(
                    this@MainActivity,
                    "Native Google-Login fehlgeschlagen — Web-Login wird geöffnet.",
                    Toast.LENGTH_LONG,
                ).show()
                // Falls back to the server's Google redirect route in the WebView after the toast
                // is shown.
                webView.loadUrl(
                    BuildConfig.GAME_URL.trimEnd('/') + "/auth/google/redirect",
                )
            } finally {
                // Runs on success, cancellation and failure alike, so a new sign-in can start
                // afterwards.
                googleSignInRunning = false
            }
        }
    }

    private fun deliverGoogleIdToken(idToken: String) {
        // JSONObject.quote yields a double-quoted, escaped JS string literal, so the token is
        // inserted into the script as data.
        val quotedToken = JSONObject.quote(idToken)
        val loginUrl = BuildConfig.GAME_URL.trimEnd('/') + "/login"
        val currentUrl = webView.url
        // If the WebView is not on a game page, the login page is loaded first so the page hook is
        // available.
        if (currentUrl.isNullOrBlank() || !isGameUrl(currentUrl)) {
            webView.loadUrl(loginUrl)
        }

        // After 600 ms the WebView must still be on a game URL before the token is handed over.
        // The hook is called only if the page defined it, and errors inside it are swallowed.
        webView.postDelayed({
            if (!isGameUrl(webView.url.orEmpty())) return@postDelayed
            webView.evaluateJavascript(
                "(function(){ try { if (window.__wisimGoogleIdToken) { window.__wisimGoogleIdToken($quotedToken); } } catch(e) {} })();",
                null,
            )
        }, 600)
    }

    private fun notifyGoogleSignInCancelled() {
        webView.evaluateJavascript(
            "(function(){ try { if (window.__wisimGoogleSignInCancelled) { window.__wisimGoogleSignInCancelled(); } } catch(e) {} })();",
            null,
        )
    }

    private var announcementDialogShowing = false

    fun showAnnouncementDialog(
        announcementId: String,
        title: String,
        html: String,
        typeLabel: String,
    ) {
        // A blank ID or an already open announcement dialog makes the call do nothing. An ID
        // already seen is not shown again, but the page is still told it was dismissed.
        if (announcementId.isBlank() || announcementDialogShowing) return
        if (appPrefs.hasSeenAnnouncement(announcementId)) {
            notifyAnnouncementDismissed(announcementId)
            return
        }

        announcementDialogShowing = true
        val dm = resources.displayMetrics
        // Height is 55 % of the screen clamped to 280–520 dp. Example: a 960 px screen at density
        // 2 gives 528 px, raised to the 560 px minimum; a 2400 px screen at density 3 gives 1320
        // px, inside 840–1560.
        val maxHeight = (dm.heightPixels * 0.55f).toInt().coerceIn(
            (280 * dm.density).toInt(),
            (520 * dm.density).toInt(),
        )

        val container = FrameLayout(this).apply {
            setPadding(
                (20 * dm.density).toInt(),
                (8 * dm.density).toInt(),
                (20 * dm.density).toInt(),
                (4 * dm.density).toInt(),
            )
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                maxHeight,
            )
        }

        val htmlWebView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // The announcement view runs with JavaScript and DOM storage off, apart from the main
            // game WebView.
            settings.javaScriptEnabled = false
            settings.domStorageEnabled = false
            settings.loadsImagesAutomatically = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setBackgroundColor(0xFF0F1F3B.toInt())
            // GAME_URL as base URL makes relative image and link paths in the announcement resolve
            // against the game site.
            loadDataWithBaseURL(
                BuildConfig.GAME_URL,
                wrapAnnouncementHtml(title, typeLabel, html),
                "text/html",
                "UTF-8",
                null,
            )
        }
        container.addView(htmlWebView)

        // Example: typeLabel "Update" and title "Patch" give the title "Update · Patch".
        val dialogTitle = if (typeLabel.isNotBlank()) "$typeLabel · $title" else title
        MaterialAlertDialogBuilder(this)
            .setTitle(dialogTitle)
            .setView(container)
            .setCancelable(false)
            .setPositiveButton(R.string.announcement_confirm) { dialog, _ ->
                appPrefs.markAnnouncementSeen(announcementId)
                announcementDialogShowing = false
                dialog.dismiss()
                notifyAnnouncementDismissed(announcementId)
            }
            .setOnDismissListener { announcementDialogShowing = false }
            .show()
    }

    private fun wrapAnnouncementHtml(title: String, typeLabel: String, html: String): String {
        // Removes complete script blocks and renames inline event attributes. Example: '
        // onclick="x"' becomes ' data-stripped="x"', which the browser ignores.
        val safeBody = html
            .replace(Regex("(?i)<script[\\s\\S]*?</script>"), "")
            .replace(Regex("(?i)\\s+on[a-z]+\\s*="), " data-stripped=")
        return """
            <!DOCTYPE html>
            <html>
            <head>
              <meta charset="utf-8"/>
              <meta name="viewport" content="width=device-width, initial-scale=1"/>
              <style>
                body{margin:0;padding:4px 2px 12px;background:#0f1f3b;color:#e2e8f0;font:15px/1.55 -apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif;}
                h1,h2,h3,h4{color:#fff;line-height:1.25;}
                a{color:#93c5fd;}
                img,table{max-width:100%;height:auto;}
                table{border-collapse:collapse;width:100%;margin:12px 0;}
                th,td{border:1px solid rgba(255,255,255,.15);padding:8px;text-align:left;}
                th{background:rgba(245,158,11,.15);}
                blockquote{border-left:3px solid #f59e0b;margin:12px 0;padding:4px 12px;color:#cbd5e1;}
                ul,ol{padding-left:1.25rem;}
                code{background:rgba(15,23,42,.7);padding:1px 5px;border-radius:4px;}
              </style>
            </head>
            <body>
              ${if (typeLabel.isNotBlank()) "<p style=\"margin:0 0 12px;font-size:12px;letter-spacing:.04em;text-transform:uppercase;color:#fbbf24;\">${escapeHtml(typeLabel)}" else ""}
              <div class="content">$safeBody</div>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Ampersands are replaced first so the entities added by the later replacements are not
     * escaped twice. Example: "<b>" becomes "&lt;b&gt;".
     */
    private fun escapeHtml(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun notifyAnnouncementDismissed(announcementId: String) {
        // The ID is quoted as a JS string literal; the page hook is called only if defined.
        val quotedId = JSONObject.quote(announcementId)
        webView.evaluateJavascript(
            "(function(){ try { if (window.__wisimDismissAnnouncement) { window.__wisimDismissAnnouncement($quotedId); } } catch(e) {} })();",
            null,
        )
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
        // need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun refreshFcmToken() {
        // Runs from onCreate and again after the permission result. A new non-blank token is
        // stored and re-injected so an already loaded page gets it.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) {
                tokenStore.saveToken(token)
                injectBridgeBootstrap()
            }
        }
    }

    private fun injectBridgeBootstrap() {
        // Before any token is stored the page receives an empty fcmToken; a later refresh injects
        // it again.
        val token = tokenStore.getToken().orEmpty()
        // Backslashes are escaped before single quotes so the added escape characters are not
        // doubled. Example: a'b becomes a\'b inside the single-quoted JS literal.
        val safeToken = token.replace("\\", "\\\\").replace("'", "\\'")
        // Reuses an existing window.WiSimAndroidApp object, so properties set by the page survive,
        // then dispatches wisim-android-ready on document with the same values in the event
        // detail.
        val script = """
            (function(){
              window.WiSimAndroidApp = window.WiSimAndroidApp || {};
              window.WiSimAndroidApp.isNative = true;
              window.WiSimAndroidApp.platform = 'android';
              window.WiSimAndroidApp.deviceUuid = '${tokenStore.getOrCreateDeviceUuid()}';
              window.WiSimAndroidApp.fcmToken = '$safeToken';
              window.WiSimAndroidApp.appVersion = '${BuildConfig.VERSION_NAME}';
              try {
                document.dispatchEvent(new CustomEvent('wisim-android-ready', {
                  detail: {
                    deviceUuid: window.WiSimAndroidApp.deviceUuid,
                    fcmToken: window.WiSimAndroidApp.fcmToken,
                    appVersion: window.WiSimAndroidApp.appVersion
                  }
                }));
              } catch (e) {}
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
    }
}
