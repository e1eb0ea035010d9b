/*
 * Contact screen: start fetches the service details from ApiConfig.requestService and fills a
 * phone field and an email field with the first entry. The two icons beside them act on whatever
 * those fields hold when tapped. The phone icon opens the dialer with the number filled in, and
 * the email icon copies the address to the clipboard. The toolbar back button returns to
 * HomeActivity instead of just finishing.
 */
package com.velmezo.huaji.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.bean.ServiceBean
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.utils.Logger
import com.velmezo.huaji.utils.OkHttpUtils
import com.velmezo.huaji.utils.click
import com.velmezo.huaji.utils.toast
import org.json.JSONObject

class CustomerServiceActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_customer_service
    }

    override fun initView() {
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click {
            // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing HomeActivity in
            // the task and brings it forward, which also removes this screen. If no HomeActivity
            // exists, a new one is started on top.
            val intent = Intent(this, HomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            startActivity(intent)
        }
        findViewById<ImageButton>(R.id.toolbar_left_image_back).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.write_back)
        )
        findViewById<TextView>(R.id.toolbar_title).text = "联系客服"
        findViewById<TextView>(R.id.toolbar_title).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.white
            )
        )
        findViewById<ImageView>(R.id.ivCopy).click {
            // Read at tap time, so it dials the number that start() has filled in by then.
            val mobile = findViewById<TextView>(R.id.tvContent).text.toString()
            if (mobile.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number prefilled; no call is placed
                // and no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + mobile))
                startActivity(intent)
            }
        }
        findViewById<ImageView>(R.id.ivCopy1).click {
            val email = findViewById<TextView>(R.id.tvContent1).text.toString()
            // An empty field copies nothing and shows no toast.
            if (email.isNotEmpty()) {
                val clipboard: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("Label", email)
                clipboard.setPrimaryClip(clip)
                toast(this, "复制成功")

            }
        }
    }

    override fun start() {
        // The request carries no parameters.
        val params = HashMap<String, String>()
        OkHttpUtils.getInstance().getJson(
            ApiConfig.requestService,
            params,
            object :
                OkHttpUtils.HttpCallBack() {
                override fun onSuccess(data: JSONObject) {
                    val result = Gson().fromJson(data.toString(), ServiceBean::class.java)
                    if (result != null && result.data.isNotEmpty()) {
                        // Only the first entry is shown; an empty data list leaves both fields as they are.
                        findViewById<TextView>(R.id.tvContent).text = result.data[0].mobile
                        findViewById<TextView>(R.id.tvContent1).text = result.data[0].email
                    }
                }
                override fun onError(meg: String?) {
                    // The error text is dropped, and both fields keep whatever they held before.
                    Logger.d(TAG, "onSuccess: ++++++++++++++" + "0" )
                }
            })
    }

    override fun initData() {
    }
}
