/*
 * Keeps the Application as a static Context for code that has none, such as ApiConfig.
 */
package com.velmezo.huaji.base

import android.app.Application
import android.content.Context

class BaseApplication : Application() {
    companion object {
        @JvmStatic
        lateinit var mContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        mContext = this
    }
}
