/*
 * Screen with a toolbar back button and a rule link that opens VipExchangeCodeActivity; it loads
 * no data.
 */
package com.velmezo.huaji.bean

import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.ui.activity.VipExchangeCodeActivity
import com.velmezo.huaji.utils.click

class InvitationActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_invitation

    override fun initView() {
        setTop("邀请好友")
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click { finish() }
        // Opens the exchange-code screen on top, leaving this one on the back stack.
        findViewById<TextView>(R.id.tvRule).click {
            startActivity(Intent(this, VipExchangeCodeActivity::class.java))
        }
    }

    override fun initData() {}

    override fun start() {}
}
