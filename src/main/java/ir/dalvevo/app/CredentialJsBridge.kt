/*
 * Lets JavaScript in the WebView hand a phone number and password to the app, which keeps them in
 * shared preferences as a JSON list with the newest entry first. The bridge method moves to the UI
 * thread and compares the current page's host with the dashboard host. On a match it calls the
 * static saver, which reads and rewrites the list through the activity's LoginCredentialHelper.
 */
package ir.dalvevo.app

import android.net.Uri
import android.webkit.JavascriptInterface
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class CredentialJsBridge(private val activity: MainActivity) {

    companion object {
        /**
         * Reads the stored list, drops any entry with the same phone, puts the new pair first,
         * trims the list to maxEntries and writes the whole list back. For example, with five
         * stored entries and a cap of 5, a new phone makes six, so the last one is dropped. Saving
         * a phone that is already stored moves it to the front with the new password, and the size
         * stays the same. If anything throws, the error is logged and nothing is written.
         */
        fun saveLoginCredentials(phone: String, password: String, activity: MainActivity) {
            if (phone.isNotBlank() && password.isNotBlank()) {
                val helper = activity.loginCredentialHelper
                val tag = helper.tag
                if (phone.isBlank() || password.isBlank()) {
                    Log.w(tag, "Phone number or password is empty, skipping save")
                } else {
                    try {
                        val credentials = ArrayList<LoginCredential>(helper.loadCredentials())
                        credentials.removeAll { credential ->
                            credential.phoneNumber == phone
                        }
                        credentials.add(0, LoginCredential(phone, password))
                        if (credentials.size > helper.maxEntries) {
                            credentials.removeAt(credentials.size - 1)
                        }

                        val jsonArray = JSONArray()
                        for (credential in credentials) {
                            val entry = JSONObject()
                            // These keys must match the ones loadCredentials reads back.
                            entry.put("phone", credential.phoneNumber)
                            entry.put("password", credential.password)
                            jsonArray.put(entry)
                        }
                        helper.prefs.edit()
                            .putString(helper.storageKey, jsonArray.toString())
                            .apply()
                    } catch (e: Exception) {
                        Log.e(tag, "Error saving login credentials", e)
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun saveCredentials(phone: String, password: String) {
        // JavascriptInterface calls arrive off the UI thread, and webView.url has to be read on
        // the UI thread.
        activity.runOnUiThread {
            // Only the site's own pages may save logins
            if (Uri.parse(activity.webView.url ?: "").host == Uri.parse(activity.dashboardUrl).host) {
                saveLoginCredentials(phone, password, activity)
            }
        }
    }

}
