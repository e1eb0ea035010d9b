/*
 * Kotlin shorthands for click listeners, toasts and non-empty string checks, each with a plain
 * function under its own JVM name for Java callers.
 */
package com.velmezo.huaji.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

fun <T : View> T.click(block: (T) -> Unit) = setOnClickListener { block(this) }

@JvmName("clickView")
fun <T : View> click(view: T, block: (T) -> Unit) = view.click(block)

/** Safe from any thread: the toast is shown on the main thread. */
fun toast(context: Context?, msg: String) {
    // A null context drops the toast. The application context is used because the toast is posted
    // and may show after the caller has gone.
    val app = context?.applicationContext ?: return
    Handler(Looper.getMainLooper()).post { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
}

@JvmName("toastFragment")
fun toast(fragment: Fragment, msg: String) = toast(fragment.context, msg)

fun Fragment.toast(msg: String) = toast(context, msg)

fun String?.isNotNull(): Boolean = !isNullOrEmpty()

@JvmName("isNotNullValue")
fun isNotNull(s: String?): Boolean = s.isNotNull()
