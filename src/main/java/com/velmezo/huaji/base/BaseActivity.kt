/*
 * Base for the app's activities: onCreate inflates layoutId() and then calls initView, initData
 * and start in that order, so subclasses find their views in initView and load or begin work
 * afterwards. It also offers a toolbar title setter, window dimming, toasts, and an asynchronous
 * lookup that fills isMember from the backend's user detail.
 */
package com.velmezo.huaji.base

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.velmezo.huaji.R
import com.velmezo.huaji.bean.UserDetailBean
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.utils.OkHttpUtils
import com.velmezo.huaji.utils.SaveUtil
import com.velmezo.huaji.utils.toast
import org.json.JSONObject

abstract class BaseActivity : AppCompatActivity() {
    @JvmField
    val TAG: String = javaClass.simpleName

    /** Set from the backend's user detail: a user with member_time is a member. */
    @JvmField
    var isMember = false

    fun isMember(): Boolean = isMember

    abstract fun layoutId(): Int
    abstract fun initView()
    abstract fun initData()
    abstract fun start()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must exist before initView, whose findViewById calls would otherwise
        // find nothing.
        setContentView(layoutId())
        initView()
        initData()
        start()
    }

    fun setTop(title: String) {
        // Layouts without toolbar_title make this do nothing.
        findViewById<TextView>(R.id.toolbar_title)?.text = title
    }

    fun bgAlpha(f: Float) {
        // Alpha of the whole window, from 1f opaque down to 0f invisible; assigning
        // window.attributes back is what applies the change.
        val lp = window.attributes
        lp.alpha = f
        window.attributes = lp
    }

    fun showToastSuccess(msg: String) = toast(this, msg)

    fun showToastFailure(msg: String) = toast(this, msg)

    /**
     * Asynchronous: isMember keeps its previous value until the response arrives, and an error
     * leaves it unchanged, so a read right after this call still gives the old answer.
     */
    fun requestMember() {
        val json = JSONObject()
        json.put("token", SaveUtil.token)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestUserDetail, json.toString(), object : OkHttpUtils.HttpCallBack() {
            override fun onSuccess(data: JSONObject) {
                // A response without data or without member_time yields false; any non-null
                // member_time yields true.
                isMember = Gson().fromJson(data.toString(), UserDetailBean::class.java).data?.member_time != null
            }

            override fun onError(meg: String?) {
            }
        })
    }
}
