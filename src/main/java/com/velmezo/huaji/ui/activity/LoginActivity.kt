// Stand-in for the sign-in service: a phone number signs in on the backend, which hands back the token.
package com.velmezo.huaji.ui.activity

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.utils.OkHttpUtils
import com.velmezo.huaji.utils.SaveUtil
import com.velmezo.huaji.utils.click
import org.json.JSONObject

class LoginActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_login

    override fun initView() {
        setTop("登录")
        findViewById<ImageButton>(R.id.toolbar_left_image_back).click { finish() }
        // The input is trimmed first, and an empty result is rejected with a toast without sending
        // a request.
        findViewById<Button>(R.id.tvLogin).click {
            val phone = findViewById<EditText>(R.id.etPhone).text.toString().trim()
            if (phone.isEmpty()) showToastFailure("请输入手机号") else login(phone)
        }
    }

    private fun login(phone: String) {
        // Posts a JSON object holding the number under mobile to the login endpoint.
        OkHttpUtils.getInstance().postJson(ApiConfig.requestLogin, JSONObject().put("mobile", phone).toString(),
            object : OkHttpUtils.HttpCallBack() {
                override fun onSuccess(data: JSONObject) {
                    // Status 1 counts as success; any other status, or none, shows the server's
                    // msg, or a default text when msg is absent.
                    if (data.optInt("status") == 1) {
                        // The stored token is what requestMember and uploads later send;
                        // getJSONObject and getString throw when data or token is missing.
                        SaveUtil.token = data.getJSONObject("data").getString("token")
                        showToastSuccess("登录成功")
                        finish()
                    } else {
                        showToastFailure(data.optString("msg", "登录失败"))
                    }
                }

                // Transport failures show a fixed message and ignore the text passed in.
                override fun onError(meg: String?) {
                    showToastFailure("登录失败")
                }
            })
    }

    override fun initData() {}

    override fun start() {}
}
