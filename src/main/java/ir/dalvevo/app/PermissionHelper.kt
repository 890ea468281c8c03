package ir.dalvevo.app

import android.content.Context

/**
 * Helper class for managing permissions
 */
class PermissionHelper(val context: Context)
