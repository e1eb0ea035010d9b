/*
 * Shows a terms page in a WebView under a white toolbar whose back button closes the screen.
 * initView configures the WebView settings before start loads a page, and the page URL is chosen
 * by comparing the app's display name against four fixed names.
 */
package com.velmezo.huaji.ui.activity

import android.view.View
import android.webkit.WebSettings
import android.widget.ImageButton
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.APKVersionCodeUtils
import com.velmezo.huaji.utils.click

class ClauseActivity : BaseActivity() {

    override fun layoutId(): Int {
        return R.layout.activity_clause
    }

    override fun initView() {
        val iv = findViewById<ImageButton>(R.id.toolbar_left_image_back)
        if (iv != null) {
            iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.black_back))
        }
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(
            ContextCompat.getColor(this, R.color.white)
        )
        findViewById<ImageButton>(R.id.toolbar_left_image_back).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click {
            finish()
        }
        // 设置webview，允许dom操作
        val settings: WebSettings = findViewById<WebView>(R.id.webview).settings
        // DOM storage lets page scripts use localStorage. Several of these settings are set again
        // further down to the same values, so those later lines change nothing.
        settings.domStorageEnabled = true
        // 支持双击缩放
        settings.useWideViewPort = true
        // 页面自适应屏幕
        settings.loadWithOverviewMode = true
        //启用webview的缩放
        settings.setSupportZoom(true)
        //启用webview的缩放 可手动缩放
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        //开启缓存：
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        //设置允许访问文件数据
        settings.allowFileAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadsImagesAutomatically = true
        //设置编码格式
        settings.defaultTextEncodingName = "utf-8"
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Page scripts run only because of this line; without it the DOM storage and window
        // settings above would have nothing to act on.
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.useWideViewPort = true //将图片调整到适合webview的大小
        settings.loadWithOverviewMode = true // 缩放至屏幕的大小
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        // Lets audio or video on the page start playing without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
    }

    override fun start() {

        // Example: an app named 花季传媒Pro loads the ptapp page. A name matching none of the four, or
        // a null name, falls to the else branch, which loads the same page as 花季.
        if (APKVersionCodeUtils.getAppName(this).equals("花季")) {
            findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/poppo221122819.html")
        } else if (APKVersionCodeUtils.getAppName(this).equals("花季传媒Pro")) {
            findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/ptapp221102755.html")
        } else if (APKVersionCodeUtils.getAppName(this).equals("花季录制")) {
            findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/pmi221122837.html")
        } else if (APKVersionCodeUtils.getAppName(this).equals("花季传媒")) {
            findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/phuawei221122811.html")
        } else {
            findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/poppo221122819.html")
        }
    }

    override fun initData() {
    }
}
