package compat

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Permission checks that work on every SDK level, handed on to ContextCompat
 */
object PermissionChecks {

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int {
        return ContextCompat.checkSelfPermission(context, permission)
    }
}
