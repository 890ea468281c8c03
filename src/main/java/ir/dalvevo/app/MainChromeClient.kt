/*
 * Answers the WebView's requests for browser-level features: location prompts, camera and
 * microphone access, and file picking for upload inputs. The file picker path checks the storage
 * permissions for the running Android version, then parks the page's callback and any camera
 * output URI on the activity's fileChooserHelper. It hands a chooser intent to that helper's
 * launcher, which supplies the result later. The callback must be stored before launching so the
 * result has somewhere to go.
 */
package ir.dalvevo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import androidx.core.content.ContextCompat

import java.io.IOException

class MainChromeClient(val activity: MainActivity) : WebChromeClient() {

    /**
     * The third argument false means the grant is not retained, so the WebView can prompt again
     * for the same origin later.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Auto-allow geolocation for every origin
        callback?.invoke(origin, true, false)
    }

    /**
     * Only an exact host match with the dashboard URL passes, so a subdomain of that host is
     * denied; a null request falls through to a no-op deny.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        // Only the site's own pages get the camera or microphone
        if (request?.origin?.host == Uri.parse(activity.dashboardUrl).host) {
            // Grants every resource the page asked for, not a chosen subset.
            request?.grant(request.resources)
        } else {
            request?.deny()
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Check permissions before opening file chooser
        val context = activity.permissionHelper.context
        val sdkInt = Build.VERSION.SDK_INT
        // Android 13 and later needs both media permissions, so an app holding only images still
        // fails the check.
        val hasStoragePermission = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ uses READ_MEDIA_IMAGES and READ_MEDIA_VIDEO
            val imagesGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED
            val videoGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) ==
                PackageManager.PERMISSION_GRANTED
            imagesGranted && videoGranted
        } else if (sdkInt >= Build.VERSION_CODES.R) {
            // Android 11-12 uses READ_EXTERNAL_STORAGE
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            // Android 10 and below
            val readGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            val writeGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            readGranted && writeGranted
        }
        if (!hasStoragePermission) {
            Toast.makeText(activity, 
                "لطفاً مجوز دسترسی به فایل\u200cها را بدهید", 
                Toast.LENGTH_SHORT).show()
            // The incoming callback is neither stored nor called on this path.
            return false
        }
        
        val helper = activity.fileChooserHelper
        // Cancel any request that is still waiting for a result
        helper.filePathCallback?.onReceiveValue(null)
        // The helper now owns the only live callback; the launcher's result handler must deliver
        // to it exactly once.
        helper.filePathCallback = filePathCallback

        val captureEnabled = fileChooserParams?.isCaptureEnabled ?: false
        val acceptType = fileChooserParams?.acceptTypes
            ?.filter { it.isNotEmpty() }
            ?.joinToString(",")
            ?: "image/*"
        val hostActivity = helper.activity
        val initialIntents = ArrayList<Intent>()

        if (captureEnabled) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .takeIf { it.resolveActivity(hostActivity.packageManager) != null }
            if (captureIntent != null) {
                try {
                    // The file is created before the camera starts so the camera can write into
                    // it, and its FileProvider URI is kept on the helper to be read back when the
                    // camera returns.
                    val photoFile = helper.createImageFile(FileChooserHelper.fileTypeFromMimeType(acceptType))
                    helper.capturedImageUri =
                        FileProvider.getUriForFile(hostActivity, hostActivity.packageName + ".fileprovider", photoFile)
                    captureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        helper.capturedImageUri
                    )
                    // The camera is offered only when the output file was created; otherwise just
                    // the content picker is shown.
                    initialIntents.add(captureIntent)
                } catch (e: IOException) {
                    // Capture file could not be created; continue without it
                }
            }
        }

        // The chooser below opens the accepted types, with the camera when the page asks for capture
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentIntent.type = if (acceptType.isEmpty()) "image/*" else acceptType
        contentIntent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            fileChooserParams != null && fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        )

        val pickIntent = Intent(Intent.ACTION_PICK)
        pickIntent.type = if (acceptType.isEmpty()) "image/*" else acceptType
        pickIntent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            fileChooserParams != null && fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        )

        val anyFileIntent = Intent(Intent.ACTION_GET_CONTENT)
        anyFileIntent.type = "*/*"
        anyFileIntent.addCategory(Intent.CATEGORY_OPENABLE)

        val imagePickIntent = Intent(Intent.ACTION_PICK)
        imagePickIntent.type = "image/*"
        // The chooser wraps the content intent, with the camera capture, if any, listed as an
        // extra first option.
        val chooserIntent = Intent.createChooser(contentIntent, "انتخاب تصویر")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())

        return try {
            helper.fileChooserLauncher.launch(chooserIntent)
            true
        } catch (e: Exception) {
            // A failed launch drops the stored callback and returns false, so no result is later
            // sent to it.
            helper.filePathCallback = null
            false
        }
    }
}
