/*
 * Lays a large white number over a RelativeLayout and counts it down once per second on the main
 * looper, then calls the finish listener. initAnimal must run before clickAnimal, because each
 * tick writes to the TextView that initAnimal adds. The image view only receives each number as
 * its content description. All state sits in this singleton, so only one countdown runs at a time.
 */
package com.velmezo.huaji.utils

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/** Counts SaveUtil.delayTime seconds down over the animation view, then calls finish(). */
object CountDownAnimUtil {
    interface OnFinishListener {
        fun finish()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var image: ImageView? = null
    private var text: TextView? = null
    private var listener: OnFinishListener? = null

    /** Safe to call again: the previous countdown and its number view are dropped. */
    fun initAnimal(imageView: ImageView, layout: RelativeLayout): CountDownAnimUtil {
        handler.removeCallbacksAndMessages(null)
        (text?.parent as? ViewGroup)?.removeView(text)
        text = TextView(layout.context).apply {
            textSize = 80f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        layout.addView(text, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        image = imageView
        return this
    }

    fun setOnFinishListener(l: OnFinishListener) {
        listener = l
    }

    fun clickAnimal() {
        handler.removeCallbacksAndMessages(null)
        // With the default delayTime of 3, the view shows 3, 2 and 1 one second apart, goes blank
        // a second after 1 and then calls finish. A value of 0 or less calls finish at once.
        tick(SaveUtil.delayTime)
    }

    private fun tick(left: Int) {
        text?.text = if (left > 0) left.toString() else ""
        image?.contentDescription = text?.text
        if (left <= 0) {
            listener?.finish()
            return
        }
        text?.apply {
            scaleX = 2f
            scaleY = 2f
            animate().scaleX(1f).scaleY(1f).setDuration(600)
        }
        handler.postDelayed({ tick(left - 1) }, 1000)
    }
}
