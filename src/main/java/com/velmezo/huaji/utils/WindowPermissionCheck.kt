/*
 * Checks whether the app may draw over other apps, counting it as granted below Android 6.0.
 * Otherwise it opens the system screen for this package.
 */
package com.velmezo.huaji.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object WindowPermissionCheck {
    /** True when the app may draw over other apps; else opens that setting and returns false. */
    fun checkPermission(activity: Activity?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) return true
        activity?.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
        )
        // Returns false even after opening settings, so the caller must check again once the user
        // comes back.
        return false
    }
}
