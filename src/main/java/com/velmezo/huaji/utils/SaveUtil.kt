/*
 * Reads and writes settings and counters in the private SharedPreferences file "huaji", fetching
 * the preferences on every access through BaseApplication.mContext. Setters use apply(), so a new
 * value is readable at once while the disk write happens later.
 */
package com.velmezo.huaji.utils

import android.content.Context
import com.velmezo.huaji.base.BaseApplication

/** Values kept in SharedPreferences. */
object SaveUtil {
    private val sp get() = BaseApplication.mContext.getSharedPreferences("huaji", Context.MODE_PRIVATE)

    var token: String
        /**
         * A missing token reads as the empty default. The explicit JVM name keeps this getter from
         * clashing with getToken() below.
         */
        @JvmName("token") get() = sp.getString("token", "")!!
        set(value) = sp.edit().putString("token", value).apply()

    fun getToken(): String = token

    /** Counts VIP prompts; 0 until the first one. */
    var popup: Int
        get() = sp.getInt("popup", 0)
        set(value) = sp.edit().putInt("popup", value).apply()

    /** Scripts made so far: a non-member's trial. */
    var taiBen: Int
        get() = sp.getInt("taiBen", 0)
        set(value) = sp.edit().putInt("taiBen", value).apply()

    /** Countdown seconds before recording starts. */
    var delayTime: Int
        get() = sp.getInt("delayTime", 3)
        set(value) = sp.edit().putInt("delayTime", value).apply()

    var audio: Boolean
        get() = sp.getBoolean("audio", true)
        set(value) = sp.edit().putBoolean("audio", value).apply()

    /**
     * Recording frame rate, 30 unless set.
     */
    var frames: Int
        get() = sp.getInt("frames", 30)
        set(value) = sp.edit().putInt("frames", value).apply()

    /** 0 portrait, 1 landscape. */
    var orientation: Int
        get() = sp.getInt("orientation", 0)
        set(value) = sp.edit().putInt("orientation", value).apply()

    /** 1, 2, 3: 480p, 720p, 1080p. */
    var video: Int
        get() = sp.getInt("video", 2)
        set(value) = sp.edit().putInt("video", value).apply()

    /** Keep recording when the screen locks. */
    var lockContinue: Boolean
        get() = sp.getBoolean("lockContinue", false)
        set(value) = sp.edit().putBoolean("lockContinue", value).apply()
}
