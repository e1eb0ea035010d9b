/*
 * Beginner's guide screen whose code only styles the toolbar: a white background, a black title
 * reading 新手指引 and a dark back icon. The back button closes the screen, and start and initData do
 * nothing.
 */
package com.velmezo.huaji.ui.activity

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.utils.click

class GuidanceActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_guidance
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).setText("新手指引")
        findViewById<TextView>(R.id.toolbar_title).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.black
            )
        )
        val iv=findViewById<ImageButton>(R.id.toolbar_left_image_back)
        if (iv!=null){
            iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.black_back))
        }
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this,R.color.white))
        // Set visible in code, so the button appears whatever visibility the toolbar layout gives
        // it.
        findViewById<ImageButton>(R.id.toolbar_left_image_back).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click {
            finish()
        }
    }

    override fun start() {
    }

    override fun initData() {
    }
}
