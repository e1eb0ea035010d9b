/*
 * Membership screen with a back button and an agreement link.
 */
package com.velmezo.huaji.ui.activity

import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.click

class VipActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_vip

    override fun initView() {
        setTop("会员中心")
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click { finish() }
        // Opens VipAgreementActivity on top, leaving this screen on the back stack.
        findViewById<TextView>(R.id.tvAgreement).click {
            startActivity(Intent(this, VipAgreementActivity::class.java))
        }
    }

    override fun initData() {}

    override fun start() {}
}
