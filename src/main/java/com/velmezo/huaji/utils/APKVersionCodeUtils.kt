/*
 * Reads the app's label from the package manager, and the channel code from the flavor string
 * resource through BaseApplication.mContext.
 */
package com.velmezo.huaji.utils

import android.content.Context
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseApplication

object APKVersionCodeUtils {
    fun getAppName(context: Context): String =
        context.packageManager.getApplicationLabel(context.applicationInfo).toString()

    /** The channel code sent to the backend. */
    fun getFlavor(): String = BaseApplication.mContext.getString(R.string.flavor)
}
