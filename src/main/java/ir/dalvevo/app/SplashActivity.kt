/*
 * Shows a splash layout with the app's version for 1.5 seconds, then closes itself. On Android 12
 * and later, the AndroidX system splash is installed before super.onCreate. The version lookup
 * runs on a coroutine scope that the activity owns and cancels in onDestroy. A main-thread handler
 * ends the screen after the delay.
 */
package ir.dalvevo.app

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ir.dalvevo.app.R

class SplashActivity : AppCompatActivity() {

    private val splashDelayMillis: Long = 1500L
    /**
     * The Main dispatcher lets the coroutine set views after withContext returns. SupervisorJob
     * keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // installSplashScreen has to be called before super.onCreate.
            installSplashScreen()
        } else {
            null
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // Remove the system splash screen when it exits
        splashScreen?.setOnExitAnimationListener { splashScreenView ->
            splashScreenView.remove()
        }

        // Load version in background
        setupVersionTextAsync()

        // Close the splash screen after the delay
        Handler(Looper.getMainLooper()).postDelayed({
            // This only closes the splash screen. No code here starts another activity.
            finish()
        }, splashDelayMillis)
    }

    // Shows the installed version name, falling back to the built-in one on failure
    private fun setupVersionTextAsync() {
        scope.launch {
            try {
                val versionTextView = findViewById<TextView>(R.id.version_text)
                // The package lookup runs on the IO dispatcher, and the result is used back on the
                // main thread.
                val versionName = withContext(Dispatchers.IO) {
                    try {
                        val packageInfo = packageManager.getPackageInfo(packageName, 0)
                        packageInfo.versionName
                    } catch (e: PackageManager.NameNotFoundException) {
                        "3.0.6"
                    }
                }
                versionTextView.text = "نسخه $versionName"
            } catch (e: Exception) {
                findViewById<TextView>(R.id.version_text).text = "نسخه 3.0.6"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the version coroutine so it cannot touch views after the activity is gone.
        scope.cancel()
    }
}
