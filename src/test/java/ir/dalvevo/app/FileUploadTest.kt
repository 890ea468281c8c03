/*
 * Robolectric tests of the page's file upload path: onShowFileChooser on the chrome client, the
 * chooser intent it starts, and how a result delivered back to the activity reaches the page's
 * ValueCallback. Each test builds a fresh MainActivity and drops the intents started during setup.
 * It also swaps in a proxy WebView provider, so that parsing the chooser result works off-device.
 * Every value the page receives is appended to received, so a test can assert that exactly one
 * answer arrived, what it was, or that none did.
 */
package ir.dalvevo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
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
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {

    private lateinit var activity: MainActivity
    /**
     * A null entry means the page was answered with no files.
     */
    private val received = mutableListOf<Array<Uri>?>()
    private val pageCallback = ValueCallback<Array<Uri>> { received.add(it) }

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After clearing, the next started activity a test reads is the one the chooser path
        // started.
        shadowOf(activity).clearNextStartedActivities() // the splash and the permission request
        installWebViewProvider()
    }

    // Robolectric has no WebView provider, whose statics parse the chooser's result: this stands in
    // for it, giving the picked item on RESULT_OK and null otherwise
    private fun installWebViewProvider() {
        val loader = javaClass.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            val data = (args?.getOrNull(1) as Intent?)?.data
            // The arguments match parseFileChooserResult(int, Intent): args[0] is the result code
            // and args[1] the result Intent. Every other Statics method answers null.
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // set is called with null because sProviderInstance is static; later code that asks
        // WebViewFactory for its provider then gets the proxy.
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    /**
     * Grants the API 33 pair that the app requests at startup; without it, the chooser is refused,
     * as missingPermissionsToastAndOpenNoChooser shows.
     */
    private fun grantStorage() = shadowOf(activity.application)
        .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    /**
     * With the default null params, the chooser is opened without any accepted types, mode or
     * capture flag.
     */
    private fun showChooser(callback: ValueCallback<Array<Uri>> = pageCallback, params: FileChooserParams? = null) =
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback, params)

    @Test
    fun pickedImageReachesThePage() {
        grantStorage()
        // True means the client kept the callback and will answer it later.
        assertTrue(showChooser())
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        val picked = Uri.parse("content://media/external/images/media/7")
        // receiveResult routes the result to the launcher that MainActivity registered with
        // ResultRefreshListener.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received.single()!!.toList())
    }

    @Test
    fun cancelledChooserGivesThePageNull() {
        grantStorage()
        showChooser()
        // A cancel still reaches the page, and it arrives as null rather than as no call at all.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received.single())
    }

    @Test
    fun missingPermissionsToastAndOpenNoChooser() {
        // Without the storage grant, the client returns false, shows the permission toast and
        // starts no activity.
        assertFalse(showChooser())
        assertEquals("لطفاً مجوز دسترسی به فایل\u200cها را بدهید", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun appAsksAtStartForThePermissionsItChecks() {
        // Compared as a set, because only the membership of the single startup request matters,
        // not its order.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(setOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA), asked)
    }

    @Test
    fun secondRequestCancelsTheFirst() {
        grantStorage()
        val firstReceived = mutableListOf<Array<Uri>?>()
        showChooser({ firstReceived.add(it) })
        // Opening a second chooser while the first is still pending answers the first callback
        // with null; the second stays pending until its own result arrives.
        showChooser()
        assertNull(firstReceived.single())
        assertTrue(received.isEmpty())
    }

    @Test
    fun chooserOpensTheAcceptedTypesAndTheCameraWhosePhotoReachesThePage() {
        grantStorage()
        // Registering a handler for ACTION_IMAGE_CAPTURE makes the capture intent resolvable, so
        // the chooser offers the camera.
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "Capture" }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // Multiple mode, a PDF accept type and capture enabled each show up separately in the
        // chooser intent checked below.
        assertTrue(showChooser(params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }))
        val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // The photo file is created before the chooser opens, in the app's own Pictures directory,
        // named IMG_ followed by eight digits, an underscore, six digits and a suffix ending in
        // .jpg.
        assertTrue(pictures.listFiles()!!.single().name.matches(Regex("IMG_\\d{8}_\\d{6}_.*\\.jpg")))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // EXTRA_INTENT holds the content picker, whose type comes from the accept types and whose
        // multiple flag comes from MODE_OPEN_MULTIPLE.
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", content.type)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // EXTRA_INITIAL_INTENTS holds the single capture intent, whose EXTRA_OUTPUT is a
        // FileProvider URI under the package's fileprovider authority.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("ir.dalvevo.app.fileprovider", photo.authority)

        // RESULT_OK with no data stands for a camera shot written to EXTRA_OUTPUT, so the page
        // receives that photo URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), received.single()!!.toList())
    }
}
