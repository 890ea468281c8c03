/*
 * Reads the saved-login list from the default shared preferences. It also exposes the preferences,
 * key, log tag and list cap that CredentialJsBridge uses when it writes the list.
 */
package ir.dalvevo.app

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import org.json.JSONArray

class LoginCredentialHelper(context: Context) {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val tag: String = "LoginCredentialHelper"
    val storageKey: String = "saved_login_credentials"
    /**
     * The writer trims the list to this many entries, with the newest first.
     */
    val maxEntries: Int = 5

    /**
     * Returns an empty list when nothing is stored. If an entry fails to parse, the error is
     * logged and the entries read before it are returned, so entries 0 and 1 survive if entry 2
     * has no password.
     */
    fun loadCredentials(): ArrayList<LoginCredential> {
        val credentials = ArrayList<LoginCredential>()
        try {
            val storedCredentials = prefs.getString(storageKey, null)
            if (storedCredentials.isNullOrEmpty()) {
                return credentials
            }

            val jsonArray = JSONArray(storedCredentials)
            for (i in 0 until jsonArray.length()) {
                val entry = jsonArray.getJSONObject(i)
                credentials.add(LoginCredential(
                    entry.getString("phone"),
                    entry.getString("password")
                ))
            }
        } catch (e: Exception) {
            Log.e(tag, "Error reading saved credentials", e)
        }
        return credentials
    }

}
