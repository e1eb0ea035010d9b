/*
 * Shows the membership agreement as a web page on a screen with a white toolbar and a back button.
 * layoutId supplies the shared activity_clause layout. initView fills in the toolbar and
 * configures the settings of that layout's WebView. start picks a page by the app's display name
 * and loads it into the same WebView. Settings only affect loads made after them, so start expects
 * initView to have run first; initData does nothing.
 */
package com.velmezo.huaji.ui.activity

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.APKVersionCodeUtils
import com.velmezo.huaji.utils.click

class VipAgreementActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_clause
    }

    /**
     * The suppression covers the deprecated WebSettings calls below, such as setAppCacheEnabled.
     */
    @Suppress("DEPRECATION")
    override fun initView() {

        findViewById<TextView>(R.id.toolbar_title).text = "会员协议"
        findViewById<ImageButton>(R.id.toolbar_left_image_back)
            ?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.black_back))
        findViewById<Toolbar>(R.id.toolbar)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        findViewById<ImageButton>(R.id.toolbar_left_image_back).visibility = View.VISIBLE
        // finish() closes only this activity and returns to whichever screen opened it.
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click {
            finish()
        }


        // One settings object is changed in place. Several flags are set twice below, and the
        // later assignments use the same values, so their order among themselves changes nothing.
        val mWebSettings: WebSettings = findViewById<WebView>(R.id.webview).settings
        mWebSettings.domStorageEnabled = true
        //设置自适应屏幕，两者合用
        mWebSettings.useWideViewPort = true //将图片调整到适合webview的大小
        mWebSettings.loadWithOverviewMode = true // 缩放至屏幕的大小
        //缩放操作
        mWebSettings.setSupportZoom(true) //支持缩放，默认为true。是下面那个的前提。
        mWebSettings.builtInZoomControls = true //设置内置的缩放控件。若为false，则该WebView不可缩放
        mWebSettings.displayZoomControls = false //隐藏原生的缩放控件
        //其他细节操作
        mWebSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK //优先使用缓存
        mWebSettings.allowFileAccess = true //设置可以访问文件
        mWebSettings.javaScriptCanOpenWindowsAutomatically = true //支持通过JS打开新窗口
        mWebSettings.loadsImagesAutomatically = true //支持自动加载图片
        mWebSettings.defaultTextEncodingName = "utf-8" //设置编码格式

        mWebSettings.javaScriptCanOpenWindowsAutomatically = true


        mWebSettings.javaScriptEnabled = true //允许js代码
        mWebSettings.setSupportZoom(true) //允许SupportZoom，前提true
        mWebSettings.builtInZoomControls = true //允许缩放操作
        mWebSettings.useWideViewPort = true
        mWebSettings.loadWithOverviewMode = true //设置WebView是否使用预览模式加载界面
        mWebSettings.setAppCacheEnabled(true) //开启应用缓存
        mWebSettings.domStorageEnabled = true //开启localStorage
        mWebSettings.loadsImagesAutomatically = true

        // Lets audio or video on the page start without a tap.
        mWebSettings.mediaPlaybackRequiresUserGesture = false

    }

    override fun start() {
        // Branches are tried top to bottom against the display name. A name matching none of the
        // three falls to else, which loads the same page as the first branch.
        when {
            APKVersionCodeUtils.getAppName(this@VipAgreementActivity).equals("花季") -> {
                findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/pbapp121122871.html")
            }
            APKVersionCodeUtils.getAppName(this@VipAgreementActivity).equals("花季录制") -> {
                findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/pbapp221122859.html")
            }
            APKVersionCodeUtils.getAppName(this@VipAgreementActivity).equals("花季传媒") -> {
                findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/ppp121122843.html")
            }
            else -> {
                findViewById<WebView>(R.id.webview).loadUrl("https://backstage.example/static/18/pbapp121122871.html")
            }
        }

    }

    override fun initData() {

    }
}
