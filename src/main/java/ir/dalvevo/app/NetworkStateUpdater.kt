/*
 * Wraps one network-related UI change for MainActivity as a Runnable, so the caller can post it to
 * the UI thread. The action code fixed at construction chooses which change runs.
 */
package ir.dalvevo.app

import android.view.View
import android.widget.Toast
import ir.dalvevo.app.R

class NetworkStateUpdater(
    private val activity: MainActivity,
    private val action: Int
) : Runnable {

    override fun run() {
        when (action) {
            // Connection is back: show the page again
            0 -> {
                activity.noInternetView.visibility = View.GONE
                activity.swipeRefreshLayout.visibility = View.VISIBLE
            }
            // No connection: show the offline screen
            1 -> {
                activity.noInternetView.visibility = View.VISIBLE
                activity.swipeRefreshLayout.visibility = View.GONE
                // Hides the loading spinner so it doesn't stay on top of the offline screen.
                activity.progressBar.visibility = View.GONE
            }
            // Retry loading when the connection is available
            else -> {
                // Checks connectivity again when the Runnable runs, instead of trusting the state
                // at the time it was posted.
                if (!activity.hasNetworkConnection()) {
                    Toast.makeText(activity, activity.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                } else {
                    activity.loadInitialUrl()
                }
            }
        }
    }

}
