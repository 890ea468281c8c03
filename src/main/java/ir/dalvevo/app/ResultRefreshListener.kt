/*
 * Forwards the file chooser's activity result, both data and result code, to MainActivity's
 * FileChooserHelper, which answers the pending WebView callback.
 */
package ir.dalvevo.app

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class ResultRefreshListener(
    private val activity: MainActivity
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        activity.fileChooserHelper.onFileChooserResult(result.data, result.resultCode)
    }

}
