/*
 * Screen with only a titled toolbar whose back button closes it; it loads and starts nothing.
 */
package com.velmezo.huaji.ui.activity

import android.widget.ImageButton
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.click

class ConversionActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_plain

    override fun initView() {
        setTop("语音识别")
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click { finish() }
    }

    override fun initData() {}

    override fun start() {}
}
