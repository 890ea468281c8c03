/*
 * Robolectric tests of MainActivity's behaviour as seen through its WebView clients, bridge,
 * download listener and network callback. Each test builds the activity with setup(), keeps the
 * splash intent it started and clears the rest. The clients are then driven directly with
 * hand-made WebResourceRequest and WebResourceError objects. Token injection and the login-page
 * token check run after a delay, so tests advance the paused main looper by 300 or 500 ms before
 * asserting on evaluated scripts. setOnline decides what hasNetworkConnection sees by replacing
 * the active network's capabilities.
 */
package ir.dalvevo.app

import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var splashIntent: Intent

    /**
     * Getters, so every access reads the current activity's WebView and the shadows' current
     * clients.
     */
    private val webView get() = activity.webView
    private val client get() = shadowOf(webView).webViewClient
    private val chromeClient get() = shadowOf(webView).webChromeClient
    private val manager get() = activity.getSystemService(ConnectivityManager::class.java)

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pops the splash, the first activity started in onCreate; the clear then drops whatever
        // was started after it.
        splashIntent = shadowOf(activity).nextStartedActivity
        shadowOf(activity).clearNextStartedActivities() // the permission request
    }

    /**
     * Advances the paused main-looper clock by millis and runs every task that falls due; 0 runs
     * only what is already due.
     */
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * mainFrame separates page loads from subresources;
     * connectionErrorsAndLostNetworkShowTheOfflineView shows that only main-frame errors change
     * the view.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /**
     * Without NET_CAPABILITY_INTERNET the active network has no capabilities of interest, so
     * hasNetworkConnection returns false; adding it makes the check return true.
     */
    private fun setOnline(online: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    // The login page's check of its own token, as MainWebViewClient starts it when the page finishes
    private fun loginPageTokenCheck(): ValueCallback<String> {
        client.onPageFinished(webView, "https://dalvevo.ir/login")
        idle(500)
        assertEquals("localStorage.getItem('token');", shadowOf(webView).lastEvaluatedJavascript)
        // Returns the page-side callback, so a test can answer as the page would, with JSON text
        // such as "null" or a quoted token.
        return shadowOf(webView).lastEvaluatedJavascriptCallback
    }

    /**
     * Offline means both at once: the no-internet view is visible and the refresh layout holding
     * the WebView is gone.
     */
    private fun offlineShown() = activity.noInternetView.visibility == View.VISIBLE &&
        activity.swipeRefreshLayout.visibility == View.GONE

    @Test
    fun startShowsSplashWithVersionThatClosesItself() {
        assertEquals(SplashActivity::class.java.name, splashIntent.component?.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        val versionText = splash.findViewById<TextView>(R.id.version_text)
        // The version text is filled in asynchronously, so the loop sleeps in real time and drains
        // the main looper between checks, giving up after 100 rounds, about one second.
        for (i in 0 until 100) {
            if (versionText.text.isNotEmpty()) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("نسخه 3.0.6", versionText.text.toString())
        // Together, the two idles pin the splash's close delay to more than 1400 and at most 1500
        // ms of looper time.
        idle(1400)
        assertFalse(splash.isFinishing)
        idle(100)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun siteLoadsWithProgressWhileThePageLoads() {
        // The first load is exactly the dashboard URL, with no trailing slash.
        assertEquals("https://dalvevo.ir", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)

        client.onPageStarted(webView, "https://dalvevo.ir/", null)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        client.onPageFinished(webView, "https://dalvevo.ir/")
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun pullToRefreshReloadsAndStopsWhenThePageFinishes() {
        // The listener is read by reflection because SwipeRefreshLayout has no public getter for
        // it; firing it directly checks the reload wiring itself.
        val listenerField = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listenerField.isAccessible = true
        activity.swipeRefreshLayout.isRefreshing = true
        (listenerField.get(activity.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Finishing any page, not only the one that was refreshed, clears the refreshing state.
        client.onPageFinished(webView, "https://dalvevo.ir/orders")
        assertFalse(activity.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun connectionErrorsAndLostNetworkShowTheOfflineView() {
        // A host-lookup failure on a subresource leaves the page visible; the same failure on the
        // main frame shows the offline view.
        client.onReceivedError(webView, request("https://cdn.dalvevo.ir/logo.png", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        idle()
        assertFalse(offlineShown())
        client.onReceivedError(webView, request("https://dalvevo.ir/"), error(WebViewClient.ERROR_HOST_LOOKUP))
        idle()
        assertTrue(offlineShown())

        // The activity registers the only callback, so single() fails if onCreate registered none
        // or more than one.
        val callback = shadowOf(manager).networkCallbacks.single()
        callback.onAvailable(manager.activeNetwork!!)
        idle()
        assertFalse(offlineShown())
        assertEquals(View.VISIBLE, activity.swipeRefreshLayout.visibility)

        callback.onLost(manager.activeNetwork!!)
        idle()
        assertTrue(offlineShown())
    }

    @Test
    fun otherErrorsToastWhenOnlineAndShowTheOfflineViewWhenNot() {
        setOnline(true)
        // While online, an SSL handshake failure gets its own toast. Any other code, such as -1
        // (ERROR_UNKNOWN), gets the generic toast with the error description appended. Once
        // offline, the same -1 error shows the offline view instead.
        client.onReceivedError(webView, request("https://dalvevo.ir/"), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE))
        idle()
        assertEquals("خطا در اتصال امن. لطفاً دوباره تلاش کنید.", ShadowToast.getTextOfLatestToast())
        client.onReceivedError(webView, request("https://dalvevo.ir/"), error(-1))
        idle()
        assertEquals("خطا در بارگذاری صفحه: error -1", ShadowToast.getTextOfLatestToast())
        assertFalse(offlineShown())

        setOnline(false)
        client.onReceivedError(webView, request("https://dalvevo.ir/"), error(-1))
        idle()
        assertTrue(offlineShown())
    }

    @Test
    fun retryReloadsWhenOnlineAndToastsWhenNot() {
        val retry = activity.findViewById<View>(R.id.retry_button)
        setOnline(false)
        retry.performClick()
        // Offline, retry only shows the no-internet string and loads nothing.
        assertEquals(activity.getString(R.string.no_internet_message), ShadowToast.getTextOfLatestToast())

        setOnline(true)
        webView.loadUrl("https://dalvevo.ir/orders")
        retry.performClick()
        // Online, retry loads the dashboard itself, not the page that was open before.
        assertEquals("https://dalvevo.ir", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun linksOffTheAllowedDomainsAreBlocked() {
        // Returning true stops the load. The last case shows the host is matched as a domain: a
        // host that only ends with the site's name, without a dot before it, is still blocked.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/page")))
        assertEquals("این سایت مجاز نیست", ShadowToast.getTextOfLatestToast())
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://dalvevo.ir/shop")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://notdalvevo.ir/")))
    }

    @Test
    fun contactLinksGoToOutsideApps() {
        // mailto and tel links are handed to ACTION_VIEW with the same URI, and true keeps the
        // WebView from trying to load them.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:info@dalvevo.ir")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:info@dalvevo.ir", started.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:02100000000")))
        assertEquals("tel:02100000000", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun storedTokenGoesBackIntoPagesOffTheLoginPage() {
        activity.prefs.edit().putString("jwtToken", "stored-jwt").apply()
        client.onPageStarted(webView, "https://dalvevo.ir/orders", null)
        // The 300 ms covers the delay the client waits after a page starts before writing the
        // stored token.
        idle(300)
        assertEquals("localStorage.setItem('token', \"stored-jwt\");", shadowOf(webView).lastEvaluatedJavascript)

        client.onPageFinished(webView, "https://dalvevo.ir/dashboard")
        // "null" is how evaluateJavascript reports a JavaScript null, so a page that lost its
        // token gets the stored one again.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("localStorage.setItem('token', \"stored-jwt\");", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun loginPageIsLeftAloneAtStartAndGetsTheStoredTokenWhenItLacksOne() {
        activity.prefs.edit().putString("jwtToken", "stored-jwt").apply()
        client.onPageStarted(webView, "https://dalvevo.ir/login", null)
        idle(300)
        // On the login page the flag is set, but no script runs at start; the token is written
        // only after the page's check reports it has none.
        assertTrue(activity.tokenInjected)
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        loginPageTokenCheck().onReceiveValue("null")
        assertEquals("localStorage.setItem('token', \"stored-jwt\");", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun newPageTokenIsStoredAndTheLoginFormIsSaved() {
        activity.prefs.edit().putString("jwtToken", "old-jwt").apply()
        // A quoted token that differs from the stored one is saved without its quotes, and the
        // form-saving script runs next.
        loginPageTokenCheck().onReceiveValue("\"new-jwt\"")
        assertEquals("new-jwt", activity.prefs.getString("jwtToken", null))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AndroidBridge.saveCredentials("))

        loginPageTokenCheck().onReceiveValue("\"new-jwt\"")
        // When the same token comes back a second time, nothing further runs, so the last script
        // is still the getItem check.
        assertEquals("localStorage.getItem('token');", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun credentialsFromTheBridgeAreNewestFirstOnePerPhoneAtMostFive() {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as CredentialJsBridge
        // A worked case for the list: phones ending 1 to 6 are saved, then 3 is saved again with a
        // new password and moves to the front. A blank password and a save made after leaving the
        // site are both ignored. The cap of five drops the oldest entry, phone 1, leaving 3, 6, 5,
        // 4, 2.
        for (i in 1..6) bridge.saveCredentials("0912000000$i", "pass$i")
        bridge.saveCredentials("09120000003", "changed")
        bridge.saveCredentials("09120000009", " ")
        webView.loadUrl("https://zarinpal.com/pay")
        bridge.saveCredentials("09120000007", "other-site")
        idle()

        val saved = activity.loginCredentialHelper.loadCredentials()
        assertEquals(
            listOf("09120000003", "09120000006", "09120000005", "09120000004", "09120000002"),
            saved.map { it.phoneNumber }
        )
        assertEquals("changed", saved[0].password)
    }

    @Test
    fun downloadsGoToTheDownloadManagerUnderTheGuessedName() {
        // With a null content disposition, the file name is guessed from the URL and the MIME
        // type; the request targets the public Downloads directory under that name.
        shadowOf(webView).downloadListener.onDownloadStart(
            "https://dalvevo.ir/files/invoice.pdf", "agent", null, "application/pdf", 100
        )
        assertEquals("دانلود شروع شد...", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("invoice.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/invoice.pdf"))

        // A non-HTTP scheme ends in the error toast, and the request count stays at one.
        shadowOf(webView).downloadListener.onDownloadStart("ftp://dalvevo.ir/a.zip", "agent", null, "application/zip", 1)
        assertEquals("خطا در دانلود فایل", ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun pagePermissionsAreGrantedToTheSiteOnly() {
        var allowed: Boolean? = null
        // The lambda stands in for GeolocationPermissions.Callback; the site's own origin is
        // allowed.
        chromeClient.onGeolocationPermissionsShowPrompt("https://dalvevo.ir") { _, allow, _ -> allowed = allow }
        assertEquals(true, allowed)

        var granted: Array<String>? = null
        val resources = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = resources
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = emptyArray() }
        }
        // The site gets exactly the resources it asked for; any other origin is denied, which this
        // request records as an empty array.
        chromeClient.onPermissionRequest(request("https://dalvevo.ir"))
        assertArrayEquals(resources, granted)
        chromeClient.onPermissionRequest(request("https://ads.example.com"))
        assertArrayEquals(emptyArray(), granted)
    }
}
