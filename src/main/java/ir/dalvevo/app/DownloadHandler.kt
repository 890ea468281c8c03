/*
 * Turns WebView download requests into system DownloadManager jobs that save to the public
 * Downloads folder, with a toast when the download starts or fails.
 */
package ir.dalvevo.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast

class DownloadHandler(
    private val activity: MainActivity
) : DownloadListener {

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)
            // Passes on the WebView's user agent, so the server sees the same client that asked
            // for the file.
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("در حال دانلود فایل")
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type, so the saved file and the notification title share one name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(activity, "دانلود شروع شد...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(activity.logTag, "Download failed", e)
            Toast.makeText(activity, "خطا در دانلود فایل", Toast.LENGTH_SHORT).show()
        }
    }

}
