/*
 * Settings screen: a back button plus three rows that each open another screen.
 */
package com.velmezo.huaji.ui.activity

import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.click

class InformationActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_information

    override fun initView() {
        setTop("设置")
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click { finish() }
        go(R.id.tvEditName, EditNameActivity::class.java)
        go(R.id.tvService, CustomerServiceActivity::class.java)
        go(R.id.tvClause, ClauseActivity::class.java)
    }

    /**
     * Binds the text view with the given id so a tap opens cls on top of this screen.
     */
    private fun go(id: Int, cls: Class<*>) =
        findViewById<TextView>(id).click { startActivity(Intent(this, cls)) }

    override fun initData() {}

    override fun start() {}
}
