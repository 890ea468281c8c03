package ir.dalvevo.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class MainWebViewClient(val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.progressBar.visibility = View.VISIBLE
        
        // Check if this is a login page to handle token injection
        activity.tokenInjected = url != null && 
                (url.contains("/login", ignoreCase = true) || 
                 url.contains("/signin", ignoreCase = true) || 
                 url.contains("/auth", ignoreCase = true) ||
                 url.endsWith("/login"))
        
        // Only inject token if NOT on login page
        if (!activity.tokenInjected) {
            val token = activity.prefs.getString("jwtToken", null)
            if (!token.isNullOrEmpty()) {
                // Inject the stored token shortly after the page starts
                view?.postDelayed({
                    activity.injectTokenIntoWebView(token, view)
                }, 300)
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.progressBar.visibility = View.GONE
        activity.swipeRefreshLayout.isRefreshing = false
        // Hide no-internet view when page loads successfully
        activity.hideNoInternetView()
        
        // Check if we're on a login page
        if (url != null && (url.contains("/login", ignoreCase = true) || 
                           url.contains("/signin", ignoreCase = true) ||
                           url.contains("/auth", ignoreCase = true) ||
                           url.endsWith("/login"))) {
            activity.tokenInjected = true
            
            // Wait a bit for page to be ready, then inject token
            view?.postDelayed({
                activity.injectTokenIntoWebView(token = null, webView = view)
            }, 500)
        } else {
            // Check if we're on dashboard root or actual dashboard page
            if (url == activity.dashboardUrl + "/" || 
                url == activity.dashboardUrl + "/dashboard") {
                // Check whether the page already holds a token in localStorage
                activity.webView.evaluateJavascript(
                    "localStorage.getItem('token');"
                ) { result ->
                    // Safely parse JavaScript result by stripping quotes
                    val cleanResult = result.trim('"').replace("\\\"", "\"")
                    // A missing entry comes back as the JSON literal null
                    if (cleanResult == "null") {
                        // Try to inject from SharedPreferences
                        val token = activity.prefs.getString("jwtToken", null)
                        if (!token.isNullOrEmpty()) {
                            activity.injectTokenIntoWebView(token, activity.webView)
                        }
                    }
                }
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        activity.progressBar.visibility = View.GONE
        Log.e(activity.logTag, "WebView Error: ${error?.description}")
        Log.e(activity.logTag, "Error Code: ${error?.errorCode}")
        Log.e(activity.logTag, "Request URL: ${request?.url}")
        
        // Handle different types of errors gracefully
        val errorDescription = error?.description.toString()
        val errorCode = error?.errorCode
        // A failed image, script or frame leaves the page that loaded on screen
        if (request?.isForMainFrame == false) return
        
        when {
            // Network connectivity errors - show no internet view
            errorCode == ERROR_HOST_LOOKUP ||
            errorCode == ERROR_CONNECT ||
            errorCode == ERROR_TIMEOUT -> {
                activity.showNoInternetView()
                // Reset retry count for new connection issues
                activity.retryCount = 0
                Log.e(activity.logTag, "Network connection error: $errorDescription")
            }
            // SSL/Certificate errors - don't show network page, just log and show error toast
            errorCode == ERROR_FAILED_SSL_HANDSHAKE -> {
                Log.e(activity.logTag, "SSL Handshake Error - ممکن است مشکل certificate باشد")
                // Don't show network error page for SSL issues
                Toast.makeText(activity, 
                    "خطا در اتصال امن. لطفاً دوباره تلاش کنید.", 
                    Toast.LENGTH_LONG).show()
            }
            // Other errors
            else -> {
                Log.e(activity.logTag, "Other Error: $errorDescription")
                // Only show no-internet view if it's actually a network error
                if (!activity.hasNetworkConnection()) {
                    activity.showNoInternetView()
                } else {
                    Toast.makeText(activity, 
                        "خطا در بارگذاری صفحه: $errorDescription", 
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        
        // Security: Check if URL is allowed
        val allowedDomains = listOf(
            "dalvevo.ir",
            "shaparak.ir",
            "raayasun.ir",
            "zarinpal.com"
        )
        
        val isContactLink = url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:")
        val host = request.url.host?.lowercase()
        val isAllowed = if (host != null) {
            allowedDomains.any { domain ->
                host == domain || host.endsWith(".$domain")
            }
        } else {
            isContactLink
        }
        
        if (!isAllowed) {
            Log.w(activity.logTag, "Blocked URL: $url - Domain not allowed")
            Toast.makeText(activity, "این سایت مجاز نیست", Toast.LENGTH_SHORT).show()
            return true
        }
        
        // Handle tel:, mailto:, geo: links - open in external apps
        if (isContactLink) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e(activity.logTag, "Failed to open external link: $url", e)
                Toast.makeText(activity, "امکان باز کردن این لینک وجود ندارد", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        
        return false
    }
}
