/*
 * Receives the results of JavaScript run in the WebView and handles them according to the action
 * number given at construction. Only action 3 has any effect: it keeps the stored JWT in step with
 * the one read from the page.
 */
package ir.dalvevo.app

import android.webkit.ValueCallback

class JsResultCallback(
    private val activity: MainActivity,
    private val action: Int
) : ValueCallback<String?> {

    override fun onReceiveValue(value: String?) {
        when (action) {
            0 -> {}
            1 -> {}
            2 -> {}
            // Keeps the stored JWT in sync with the one found in the page
            3 -> {
                // evaluateJavascript reports a JavaScript null or undefined as the text "null". In
                // that case the stored token, if any, is pushed back into the page.
                if (value == null || value == "null" || value.isEmpty()) {
                    val storedToken = activity.prefs.getString("jwtToken", null)
                    if (!storedToken.isNullOrEmpty()) {
                        activity.injectStoredToken()
                    }
                } else {
                    // A JSON string result arrives wrapped in quotes, so "\"abc\"" is stored as
                    // abc.
                    val cleaned = value.replace("\"", "")
                    val previous = activity.prefs.getString("jwtToken", null)
                    activity.prefs.edit().putString("jwtToken", cleaned).apply()
                    // Only a token that has changed, such as one from a fresh login, triggers
                    // saving the login form's credentials.
                    if (previous != cleaned) {
                        activity.saveLoginCredentialsFromForm()
                    }
                }
            }
            4 -> {}
            else -> {}
        }
    }

}
