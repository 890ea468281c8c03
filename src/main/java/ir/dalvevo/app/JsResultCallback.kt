package ir.dalvevo.app

import android.webkit.ValueCallback

class JsResultCallback(
    private val activity: MainActivity,
    private val action: Int
) : ValueCallback<String?> {

    override fun onReceiveValue(value: String?) {
        when (action) {
            0 -> {
                @Suppress("UNUSED_VARIABLE")
                val resultString = value
            }
            1 -> {
                @Suppress("UNUSED_VARIABLE")
                val resultString = value
            }
            2 -> {
                @Suppress("UNUSED_VARIABLE")
                val resultString = value
            }
            // Keeps the stored JWT in sync with the one found in the page
            3 -> {
                val resultString = value
                if (resultString == null || resultString == "null" || resultString.isEmpty()) {
                    val storedToken = activity.prefs.getString("jwtToken", null)
                    if (!storedToken.isNullOrEmpty()) {
                        activity.injectStoredToken()
                    }
                } else {
                    val cleaned = resultString.replace("\"", "")
                    val previous = activity.prefs.getString("jwtToken", null)
                    activity.prefs.edit().putString("jwtToken", cleaned).apply()
                    if (previous != cleaned) {
                        activity.saveLoginCredentialsFromForm()
                    }
                }
            }
            4 -> {
                @Suppress("UNUSED_VARIABLE")
                val resultString = value
            }
            else -> {
                @Suppress("UNUSED_VARIABLE")
                val resultString = value
            }
        }
    }

}
