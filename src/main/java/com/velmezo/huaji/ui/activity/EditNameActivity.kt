/*
 * Screen for changing the user's display name. start posts the saved token to
 * ApiConfig.requestUserDetail and writes the returned name into the input. The confirm button
 * posts the token with the edited text to ApiConfig.requestUserEdit, and shows a success toast and
 * closes only when the reply's status is 1.
 */
package com.velmezo.huaji.ui.activity

import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.gson.Gson
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.bean.UserDetailBean
import com.velmezo.huaji.bean.UserEdit
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.utils.Logger
import com.velmezo.huaji.utils.OkHttpUtils
import com.velmezo.huaji.utils.SaveUtil
import com.velmezo.huaji.utils.click
import com.velmezo.huaji.utils.isNotNull
import org.json.JSONObject

class EditNameActivity : BaseActivity() {

    override fun layoutId(): Int {
        return R.layout.activity_edit_name
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvConfirm).click {
            // The field text is read twice, and a request is sent only when isNotNull accepts it.
            if (findViewById<EditText>(R.id.evName).text.toString().isNotNull()) {
                editName(findViewById<EditText>(R.id.evName).text.toString())
            }
        }
        findViewById<ImageButton>(R.id.toolbar_back).click {
            finish()
        }
    }

    //编辑个人信息
    private fun editName(content: String) {

        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("name", content)
        // With a null value, org.json's put removes the key, so the body carries only token and
        // name.
        json.put("avatar", null)

        Logger.d("test", "用户详情 json:" + json)

        OkHttpUtils.getInstance()
            .postJson(
                ApiConfig.requestUserEdit,
                json.toString(),
                object : OkHttpUtils.HttpCallBack() {
                    override fun onSuccess(data: JSONObject) {
                        Logger.d("test", "用户详情 data:" + data)
                        val result = Gson().fromJson(data.toString(), UserEdit::class.java)
                        // Any other status returns silently: no toast is shown, and the screen
                        // stays open with the typed name.
                        if (result.status != 1) {
                            return
                        }

                        showToastSuccess("修改成功")
                        finish()
                    }

                    override fun onError(meg: String?) {
                        Logger.d("test", "用户详情 meg:" + meg)
                    }
                })
    }

    override fun initData() {
    }

    override fun start() {
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())

        Logger.d("test", "用户详情 json:" + json)

        OkHttpUtils.getInstance()
            .postJson(
                ApiConfig.requestUserDetail,
                json.toString(),
                object : OkHttpUtils.HttpCallBack() {
                    override fun onSuccess(data: JSONObject) {
                        Logger.d("test", "用户详情 data:" + data)
                        val result = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                        // A reply without data leaves the input as it was; the user can still type
                        // and confirm a name.
                        if (result.data == null) {
                            return
                        }
                        // If this reply lands after the user has started typing, it replaces their
                        // text.
                        findViewById<EditText>(R.id.evName).setText(result.data.name)

                    }

                    override fun onError(meg: String?) {
                        Logger.d("test", "用户详情 meg:" + meg)
                    }
                })
    }
}
