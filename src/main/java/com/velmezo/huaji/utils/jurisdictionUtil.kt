/*
 * Checks the camera, microphone and storage-write permissions and requests only the missing ones,
 * with request code 1.
 */
package com.velmezo.huaji.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object jurisdictionUtil {
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** True when every permission is granted; else asks for the missing ones. */
    fun getAll(activity: Activity?): Boolean {
        if (activity == null) return false
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // After asking it returns false at once. The outcome is known only from a later call.
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
        return false
    }
}
