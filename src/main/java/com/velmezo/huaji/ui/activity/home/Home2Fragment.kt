/*
 * Shows the user's video records in a refreshable list and lets a centered popup menu act on one
 * tapped item. The list is fetched by requestVideoList whenever the fragment resumes or the user
 * pulls to refresh or load more, and each response replaces mList, which is then pushed to
 * Home3RecordAdapter. Tapping an item stores its index in num and shows centerPopup, whose rename,
 * save, delete and cancel entries all read mList[num]. Rename and delete post JSON carrying the
 * saved token and reload the list on success. Save either starts a background DownloadRunnable or,
 * for non-members, opens the VIP dialog.
 */
package com.velmezo.huaji.ui.activity.home

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.finalteam.okhttpfinal.FileDownloadCallback
import cn.finalteam.okhttpfinal.HttpRequest

import com.google.gson.Gson
import com.velmezo.huaji.PlayVideoActivity
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.base.BaseViewModelFragment
import com.velmezo.huaji.bean.ConfigBean
import com.velmezo.huaji.bean.PublicBean
import com.velmezo.huaji.bean.VideoListResponse
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.http.mvvm.view_model.TestViewModel
import com.velmezo.huaji.ui.activity.VipActivity
import com.velmezo.huaji.ui.adapter.Home3RecordAdapter
import com.velmezo.huaji.ui.view.dialog.ActionConfirmEditTextDialog
import com.velmezo.huaji.ui.view.dialog.VipDialog
import com.velmezo.huaji.utils.Logger
import com.velmezo.huaji.utils.OkHttpUtils
import com.velmezo.huaji.utils.OkHttpUtils.HttpCallBack
import com.velmezo.huaji.utils.SaveUtil
import com.velmezo.huaji.utils.click
import com.velmezo.huaji.utils.isNotNull
import com.velmezo.huaji.utils.toast
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.io.File

import org.json.JSONObject

class Home2Fragment : BaseViewModelFragment<TestViewModel>() {
    /**
     * Index into mList of the item whose popup menu is open. The item click sets it before the
     * popup shows, and every popup action reads the item through it.
     */
    var num = 0
    companion object {
        fun newInstance() = Home2Fragment()
    }
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // no messages are handled
        }
    }
    override fun layoutId(): Int = R.layout.layout_home_2
    override fun providerVMClass(): Class<TestViewModel>? = TestViewModel::class.java
    /**
     * The views are looked up with !!, so this needs the fragment view to be inflated already.
     * setPopWindow has to run before any item click, because the click handler uses the lateinit
     * centerPopup and centerView.
     */
    override fun initView() {
        view?.findViewById<RecyclerView>(R.id.recyList)!!.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.recyList)!!.adapter = mAdapter
        setPopWindow()
        initClick()
        // Refresh and load more both call start, which reloads the first data group and replaces
        // mList, so load more does not append items.
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnRefreshListener {
            start()
        }
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnLoadMoreListener {
            start()
        }
    }

    private fun initClick() {
        mAdapter.setOnLayoutListener(object : Home3RecordAdapter.OnLayoutListener {
            override fun onItemClick(pos: Int, view: View) {
                // A layout tap opens the player only while isEdit is true, passing the item's
                // long_link as the "url" extra.
                if (isEdit) {
                    val intent = Intent(activity, PlayVideoActivity::class.java)
                    intent.putExtra("url", mList[pos].long_link)
                    startActivity(intent)
                }
            }
        })
        mAdapter.setOnItemClickListener(object : Home3RecordAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, view: View) {
                // The on-screen position is only logged. The popup is always shown centered,
                // whatever the item's position.
                val location = IntArray(2)
                view.getLocationOnScreen(location)

                Log.d("location", "x:" + location[0] + " y: " + location[1])

                val bean = mList[pos]
                // num is stored before the popup opens, so rename, save and delete act on this
                // item.
                num = pos
                centerPopup.showAtLocation(centerView, Gravity.CENTER, 0, 0)


                // Dims the background while the popup is open. The popup's dismiss listener sets
                // it back to 1f.
                bgAlpha(0.5f)
            }
        })
    }
    private lateinit var centerPopup: PopupWindow
    private lateinit var centerView: View

    /**
     * Builds the single popup once. Each entry dismisses it, and the dismiss listener then
     * restores the background alpha.
     */
    private fun setPopWindow() {
        val inflater = LayoutInflater.from(activity)
        centerView = inflater.inflate(R.layout.layout_view_dialog, null)
        click(centerView.findViewById<TextView>(R.id.tvRename)) {
            centerPopup.dismiss()
            // The popup is closed before the rename dialog opens. On confirm, the trimmed text is
            // sent as the new title for mList[num].
            ActionConfirmEditTextDialog(activity as BaseActivity)
                .setTitle("重命名")
                .setConfirmText("确定").setCancelText("取消")
                .setOnClickListener(object : ActionConfirmEditTextDialog.OnClickListener {
                    override fun onClick(etContent: EditText) {
                        val content = etContent.text.toString().trim()
                        requestRename(content, mList[num].id)
                    }
                }).show()

        }
        click(centerView.findViewById<TextView>(R.id.tvSave)) {
            val url = mList[num].long_link
            Log.d(TAG, "setPopWindow: ++++++++++++++++"+(activity as BaseActivity).isMember)
            // Non-members do not download. Each time the VIP dialog is shown, SaveUtil.popup is
            // incremented, and choosing an item in that dialog opens VipActivity. Members go
            // straight to requestDownload.
            if (!(activity as BaseActivity).isMember) {
                if ((activity as BaseActivity).isMember && SaveUtil.popup != 0) {
                    requestDownload(url, true, mList[num].title)
                } else {
                    SaveUtil.popup=SaveUtil.popup+1
                    VipDialog(activity as BaseActivity).builder().setOnClickItemListener(object :VipDialog.OnClickItemListener{
                        override fun onItemClick(position: Int, content: String) {
                            startActivity(Intent(activity,VipActivity::class.java))
                        }

                    }).show()
                }
            }else {
                requestDownload(url, true, mList[num].title)
            }
            centerPopup.dismiss()

        }
        click(centerView.findViewById<TextView>(R.id.tvDelete)) {
            // Passing true selects the requestDeleteComplete endpoint, and status is sent as "-1".
            requestDelete(mList[num].id, true, "-1")
            centerPopup.dismiss()
        }
        click(centerView.findViewById<TextView>(R.id.tvCancel)) {
            centerPopup.dismiss()
        }
        centerPopup = PopupWindow(
            centerView,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        centerPopup.isFocusable = true
        // Integer arithmetic gives 80% of the display width. For example, 1080 * 8 / 10 = 864 px.
        centerPopup.width = requireActivity().windowManager.defaultDisplay.width * 8 / 10
        centerPopup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
        centerPopup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        centerPopup.isTouchable = true
        // With outside touch enabled, tapping outside dismisses the popup and fires the dismiss
        // listener below.
        centerPopup.isOutsideTouchable = true
        centerPopup.animationStyle = R.style.ActionCenter
        centerPopup.setOnDismissListener {
            bgAlpha(1f)
        }
        if (centerPopup.isShowing) {
            centerPopup.dismiss()
        }
    }

    /**
     * The same list instance is handed to the adapter through setList. requestVideoList clears and
     * refills it, so item indexes such as num refer to the latest load.
     */
    var mList: MutableList<VideoListResponse.DataBean.ListBean> = mutableListOf()
    private var mAdapter = Home3RecordAdapter()
    override fun initData() {

    }

    /**
     * Reloads the list each time the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        start()
    }

    override fun start() {
        requestVideoList()
    }

    private var idList = ArrayList<Int>()
    private var isEdit = true
    private var rightsList: MutableList<PublicBean> = ArrayList()
    private var bottomPopup: PopupWindow? = null
    private var taiBenPopup: PopupWindow? = null
    private var folderPopup: PopupWindow? = null
    private var bottomView: View? = null
    private var taiBenView: View? = null
    private var folderView: View? = null
    private var config: ConfigBean? = null

    /**
     * Returns early when isNotNull rejects the url. The download itself runs on a new plain Thread
     * through DownloadRunnable, so this call returns at once.
     */
    private fun requestDownload(url: String?, isOPen: Boolean, title: String) {
        if (!isNotNull(url)) return
        try {
            Logger.d("Download", "requestDownload")
            if (isNotNull(url)) {
                Thread(DownloadRunnable(url!!, isOPen, title)).start()
            }
        } catch (e: Exception) {
            Logger.e("error", "e:$e")
        }
    }

    private fun requestDelete(id: Int, isDelete: Boolean, state: String) {
        val requestBody = JSONObject()
        // The id is sent as a bracketed string rather than a number. For example, id 42 becomes
        // "[42]".
        requestBody.put("file_id", "[$id]")
        requestBody.put("status", state)
        // isDelete picks the endpoint: true uses requestDeleteComplete, false uses
        // requestDeleteVideo.
        val url = if (isDelete) {
            ApiConfig.requestDeleteComplete
        } else {
            ApiConfig.requestDeleteVideo
        }
        Logger.d("test", "删除视频 json:$requestBody")
        Logger.d("test", "删除视频 url:$url")
        // The token is added after the JSON is logged, so the logged body does not contain it.
        requestBody.put("token", SaveUtil.token)
        OkHttpUtils.getInstance()
            .postJson(url, requestBody.toString(), object : HttpCallBack() {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "删除视频 data:$data")
                    // A successful delete reloads the list so the removed item disappears.
                    requestVideoList()
                }

                override fun onError(meg: String?) {
                    Logger.d("test", "删除视频 meg:$meg")
                }
            })
    }

    private var memberId = 10
    private var memberMoney = "30"

    private var SDK_PAY_FLAG = 0
    private val UNION_CODE: Int = 10
    private val PAY_CODE: Int = 100
    private var PayBealoon = true
    private var isAll = false
    /**
     * Posts the token with type "3". On success, mList is replaced with the first data group's
     * list. Both outcomes stop the refresh and load-more indicators.
     */
    private fun requestVideoList() {
        val requestBody = JSONObject()
        requestBody.put("token", SaveUtil.token)
        requestBody.put("type", "3")
        OkHttpUtils.getInstance()
            .postJson(
                ApiConfig.requestVideoListByToken,
                requestBody.toString(),
                object : HttpCallBack() {
                    override fun onSuccess(data: JSONObject) {
                        Logger.d("test", "获取用户视频 data:$data")
                        val response = Gson().fromJson(data.toString(), VideoListResponse::class.java)
                        // The list is cleared before the emptiness check, so earlier items never
                        // stay in mList.
                        mList.clear()
                        // A null or empty data array hides the RecyclerView. Otherwise only
                        // data[0].list is used, and any later groups are ignored.
                        if (response.data == null || response.data.size < 1) {
                            view?.findViewById<RecyclerView>(R.id.recyList)?.visibility = View.GONE
                        } else {
                            mList.addAll(response.data[0].list)
                            mAdapter.setList(mList)
                            mAdapter.notifyDataSetChanged()
                            view?.findViewById<RecyclerView>(R.id.recyList)?.visibility =
                                View.VISIBLE
                        }
                        isAll = false
                        // Both indicators are finished whichever gesture started the request,
                        // because refresh and load more share this call.
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                    }

                    override fun onError(meg: String?) {
                        Logger.d("test", "获取用户视频 meg:$meg")
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                    }
                })
    }

    /**
     * Unlike delete, file_id is sent here as a plain number. The token is appended after logging.
     */
    fun requestRename(content: String, fileId: Int) {
        val request = JSONObject()
        request.put("file_id", fileId)
        request.put("title", content)
        Logger.d("test", "重命名 json:$request")
        request.put("token", SaveUtil.token)
        OkHttpUtils.getInstance()
            .postJson(
                ApiConfig.requestRename,
                request.toString(),
                object : HttpCallBack() {
                    override fun onSuccess(data: JSONObject) {
                        Logger.d("test", "重命名 data:$data")

                        // On success a toast is shown and the list is reloaded so the new title
                        // appears.
                        toast(this@Home2Fragment, "重命名成功")
                        requestVideoList()
                    }

                    override fun onError(meg: String?) {
                        Logger.d("test", "重命名 meg:$meg")
                    }
                })
    }

    /**
     * Runs on the thread started by requestDownload and hands the transfer to
     * HttpRequest.download, which reports progress through the callback.
     */
    inner class DownloadRunnable(private var url: String, private var isOPen: Boolean, title: String) : Runnable {
        /**
         * The name is fixed when the runnable is constructed. For example, title "clip" at millis
         * 1700000000000 gives "clip1700000000000video.mp4", so repeated saves of the same title
         * get distinct files.
         */
        private var fileName = title + System.currentTimeMillis() + "video.mp4"
        override fun run() {
            // The file goes into the public external-storage directory named "Tools".
            val filePath = Environment.getExternalStoragePublicDirectory("Tools").absolutePath + "/" + fileName
            val file = File(filePath)
            HttpRequest.download(
                url,
                file,
                object : FileDownloadCallback() {
                    override fun onStart() {
                        super.onStart()
                        Logger.d("Download", "开始下载")
                    }

                    override fun onFailure() {
                        super.onFailure()
                        toast(this@Home2Fragment, "下载失败")
                        Logger.d("Download", "下载失败")
                    }

                    override fun onDone() {
                        super.onDone()
                        toast(this@Home2Fragment, "下载成功")
                        Logger.d("Download", "下载成功 " + file.length())
                        MediaStore.Images.Media.insertImage(
                            context?.contentResolver,
                            BitmapFactory.decodeFile(file.absolutePath), file.name, null
                        )
                        // Broadcasts a media scan for the saved file so media apps can list it. If
                        // the fragment has no context by then, no broadcast is sent.
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        intent.data = Uri.fromFile(file)
                        context?.sendBroadcast(intent)
                    }

                    override fun onProgress(progress: Int, networkSpeed: Long) {
                        super.onProgress(progress, networkSpeed)
                    }
                })
        }

    }
}
