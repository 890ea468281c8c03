/*
 * Holds the state of one pending WebView file-chooser request and sends its result back to the
 * page. Before the chooser is launched, the caller stores the page's callback in filePathCallback.
 * When a camera is offered, it also stores capturedImageUri, which points at a file made by
 * createImageFile. onFileChooserResult then answers the callback once and clears both fields, so
 * the next request starts fresh.
 */
package ir.dalvevo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class FileChooserHelper(
    val activity: AppCompatActivity,
    val fileChooserLauncher: ActivityResultLauncher<Intent>
) {

    /**
     * Non-null only while a request is waiting for an answer. It is cleared after its single
     * onReceiveValue call.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    // Where the camera, when offered, writes the photo that goes to the page
    var capturedImageUri: Uri? = null

    fun createImageFile(fileType: String): File {
        // The timestamp uses local time down to the second. createTempFile adds random characters
        // after the prefix, so two photos taken in the same second still get different names.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_${timeStamp}_"
        // This is the app's own external pictures folder and can be null. With a null directory,
        // createTempFile uses the system temp directory.
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val extension = extensionFor(fileType)
        return File.createTempFile(imageFileName, extension, storageDir)
    }

    private fun extensionFor(fileType: String): String {
        // The match ignores case: "PNG" gives ".png", "heif" gives ".heic", and any unknown type
        // gives ".jpg".
        return when (fileType.lowercase()) {
            "png" -> ".png"
            "webp" -> ".webp"
            "gif" -> ".gif"
            "bmp" -> ".bmp"
            "heic", "heif" -> ".heic"
            else -> ".jpg"
        }
    }

    fun onFileChooserResult(intent: Intent?, resultCode: Int) {
        if (filePathCallback == null) return
        
        // parseResult gives null when the user cancelled or the intent carries no data. That is
        // the camera case, so the stored camera URI is used, but only when the result is
        // RESULT_OK.
        val results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
            ?: capturedImageUri?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        if (results != null && results.isNotEmpty()) {
            filePathCallback?.onReceiveValue(results)
        } else {
            // Passing null tells the page that nothing was chosen.
            filePathCallback?.onReceiveValue(null)
        }
        filePathCallback = null
        capturedImageUri = null
    }

    companion object {
        // Maps a MIME type to the file type accepted by createImageFile, defaulting to jpg
        @JvmStatic
        fun fileTypeFromMimeType(mimeType: String): String {
            // Each check looks for a substring, and the first match wins. So "image/svg+xml" falls
            // through to "jpg".
            return when {
                mimeType.contains("png") -> "png"
                mimeType.contains("webp") -> "webp"
                mimeType.contains("gif") -> "gif"
                mimeType.contains("bmp") -> "bmp"
                mimeType.contains("heic") || mimeType.contains("heif") -> "heic"
                mimeType.contains("jpeg") || mimeType.contains("jpg") -> "jpg"
                else -> "jpg"
            }
        }
    }
}
