package com.velmezo.huaji.utils

import android.util.Log

/**
 * Forwards debug and error messages to android.util.Log under the given tag.
 */
object Logger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
