/*
 * Hosts the web dashboard in one WebView and wires the app-side helpers around it. onCreate binds
 * the layout views, enables JavaScript and DOM storage, and attaches the page clients, the
 * download listener and the JavaScript bridge before the first load. It also registers a
 * default-network callback, which onDestroy unregisters. Network changes, the retry button and the
 * show and hide methods all go through NetworkStateUpdater. The login token moves between
 * SharedPreferences and the page's localStorage through injectTokenIntoWebView, whose read result
 * goes to JsResultCallback.
 */
package ir.dalvevo.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    val logTag: String = "MainActivity"
    val dashboardUrl: String = "https://dalvevo.ir"
    /**
     * The bridge is registered under this name, and saveLoginCredentialsFromForm puts the same
     * value into its script, so the script always calls the name the bridge was registered under.
     */
    private val bridgeName: String = "AndroidBridge"

    /**
     * Public so the web clients can read and set it; MainActivityTest expects it to be true once a
     * login page has started loading.
     */
    var tokenInjected: Boolean = false
    var retryCount: Int = 0

    /**
     * Lazy, so the helper receives the activity as a Context only on first use, after the activity
     * is attached, rather than during construction.
     */
    val loginCredentialHelper: LoginCredentialHelper by lazy { LoginCredentialHelper(this) }
    // The app's default preferences, the store the saved credentials live in too
    val prefs: SharedPreferences by lazy { loginCredentialHelper.prefs }
    val permissionHelper = PermissionHelper(this)
    /**
     * registerForActivityResult must be called before the activity reaches STARTED, which is why
     * the launcher is created in a field initializer; each chooser result is handed to
     * ResultRefreshListener.
     */
    val fileChooserHelper = FileChooserHelper(
        this,
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultRefreshListener(this))
    )

    lateinit var webView: WebView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var progressBar: ProgressBar
    lateinit var noInternetView: View

    /**
     * Lazy because getSystemService cannot be used before the activity is attached to its base
     * context.
     */
    private val connectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }
    /**
     * ConnectivityManager delivers these callbacks off the main thread, so each one posts to the
     * UI thread before any view is touched. The tests show onAvailable hiding the offline view and
     * onLost showing it, as hideNoInternetView (0) and showNoInternetView (1) do.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnUiThread(NetworkStateUpdater(this@MainActivity, 0))
        override fun onLost(network: Network) = runOnUiThread(NetworkStateUpdater(this@MainActivity, 1))
    }

    /**
     * JavaScript must be enabled because both the page and the credential bridge depend on it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        progressBar = findViewById(R.id.progress_bar)
        noInternetView = findViewById(R.id.no_internet_view)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = MainWebViewClient(this)
        webView.webChromeClient = MainChromeClient(this)
        webView.setDownloadListener(DownloadHandler(this))
        // Page scripts reach CredentialJsBridge under bridgeName; MainActivityTest shows that
        // calls are ignored once the WebView has left the site.
        webView.addJavascriptInterface(CredentialJsBridge(this), bridgeName)

        // The spinner is not cleared here; MainActivityTest shows it stops when the client sees
        // the page finish.
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        // Click listeners already run on the UI thread, so this runs directly. The tests show it
        // reloading the dashboard when online and showing a toast when offline.
        findViewById<View>(R.id.retry_button).setOnClickListener { NetworkStateUpdater(this, 2).run() }
        // If a default network already exists at registration, onAvailable fires for it right
        // away.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        requestMissingPermissions()

        // On recreation, savedInstanceState is non-null and the splash is not shown again, but the
        // dashboard below is still loaded afresh in both cases.
        if (savedInstanceState == null) {
            startActivity(Intent(this, SplashActivity::class.java))
        }
        loadInitialUrl()
    }

    override fun onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    fun loadInitialUrl() {
        webView.loadUrl(dashboardUrl)
    }

    fun hasNetworkConnection(): Boolean {
        // activeNetwork is null when there is no connection, which makes the capabilities null,
        // and the comparison with true then returns false. Only NET_CAPABILITY_INTERNET is
        // checked, not whether the connection was validated.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    fun showNoInternetView() {
        // Callable from any thread; runOnUiThread runs the updater immediately when the caller is
        // already on the UI thread.
        runOnUiThread(NetworkStateUpdater(this, 1))
    }

    fun hideNoInternetView() {
        runOnUiThread(NetworkStateUpdater(this, 0))
    }

    // With a token, writes it into the page's localStorage; without, reads the page's one back
    fun injectTokenIntoWebView(token: String?, webView: WebView) {
        if (token == null) {
            // The page's answer arrives as JSON text, either "null" or a quoted string. The tests
            // show that "null" makes the stored token be written back, and that a new quoted value
            // is saved to prefs.
            webView.evaluateJavascript("localStorage.getItem('token');", JsResultCallback(this, 3))
        } else {
            // JSONObject.quote turns the token into a valid JS string literal with escaped quotes
            // and backslashes; for example, stored-jwt becomes "stored-jwt".
            webView.evaluateJavascript("localStorage.setItem('token', ${JSONObject.quote(token)});", null)
        }
    }

    fun injectStoredToken() {
        // Does nothing when no token has been saved.
        prefs.getString("jwtToken", null)?.let { injectTokenIntoWebView(it, webView) }
    }

    // Hands the login form's phone and password to CredentialJsBridge
    fun saveLoginCredentialsFromForm() {
        // The phone input is the first field that is either of type tel or has a name containing
        // phone or mobile. The bridge is called only when both fields exist. The function wrapper
        // keeps phone and password out of the page's global scope.
        webView.evaluateJavascript(
            "(function() {" +
                "var phone = document.querySelector('input[type=tel], input[name*=phone], input[name*=mobile]');" +
                "var password = document.querySelector('input[type=password]');" +
                "if (phone && password) $bridgeName.saveCredentials(phone.value, password.value);" +
                "})();",
            null
        )
    }

    // Asks once, in one request, for the permissions that MainChromeClient checks and grants
    private fun requestMissingPermissions() {
        // On API 33 and up, media read permissions are used; on 30 to 32, read only; below 30,
        // read and write external storage.
        val storage = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // Only permissions not yet granted are requested, so when all are already granted no
        // dialog appears.
        val missing = (storage + listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA))
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
        }
    }
}
