/*
 * Script-creation screen with a titled toolbar; opening it bumps the stored script count.
 */
package com.velmezo.huaji.ui.activity

import android.widget.ImageButton
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.SaveUtil
import com.velmezo.huaji.utils.click

class TaiBenActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_plain

    override fun initView() {
        setTop("新建台本")
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click { finish() }
    }

    // Each opening counts one script toward a non-member's trial of three.
    override fun initData() {
        // initData runs in onCreate, so a recreated activity, for example after rotation, counts
        // again.
        SaveUtil.taiBen += 1
    }

    override fun start() {}
}
