/*
 * Home-screen fragment that offers video picking for a clip editor, loads a banner carousel from a
 * server, and drives screen recording through floating windows. The first recording tap builds
 * four tagged floating windows: a small control panel, a full-screen doodle layer, its small
 * launcher, and a full-screen countdown overlay. Starting a capture first obtains MediaProjection
 * consent through the activity. onActivityResult stores the projection, then either starts at once
 * or plays the countdown, whose finish listener calls startCapturing. mRecorder being non-null is
 * the shared "recording" flag: executeCapturing toggles on it, updateViewStatus mirrors it in the
 * panel, and every stop path (panel button, stop broadcast, screen-off, projection end, destroy)
 * goes through stopRecorder, which nulls it.
 */
package com.velmezo.huaji.ui.activity.home

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodecInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.coder.ffmpeg.jni.FFmpegCommand
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseApplication
import com.velmezo.huaji.base.BaseViewModelFragment
import com.velmezo.huaji.bean.BannerBean
import com.velmezo.huaji.bean.DeskClipBean
import com.velmezo.huaji.bean.InvitationActivity
import com.velmezo.huaji.carw.GlideImageLoader
import com.velmezo.huaji.carw.myPhotoPickConfig
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.http.core.AudioEncodeConfig
import com.velmezo.huaji.http.core.Notifications
import com.velmezo.huaji.http.core.ScreenRecorder
import com.velmezo.huaji.http.core.VideoEncodeConfig
import com.velmezo.huaji.http.mvvm.view_model.TestViewModel
import com.velmezo.huaji.services.UploadService
import com.velmezo.huaji.ui.activity.ConversionActivity
import com.velmezo.huaji.ui.activity.GuidanceActivity
import com.velmezo.huaji.ui.activity.TaiBenFolderActivity
import com.velmezo.huaji.ui.activity.VideoClipActivity
import com.velmezo.huaji.ui.adapter.ColorAdapter
import com.velmezo.huaji.ui.adapter.HomeTaiBenAdapter
import com.velmezo.huaji.ui.adapter.ImageBannerAdapter
import com.velmezo.huaji.ui.adapter.TaiBenFolderAdapter
import com.velmezo.huaji.ui.view.MiddleDoodleView
import com.velmezo.huaji.utils.CountDownAnimUtil
import com.velmezo.huaji.utils.Logger
import com.velmezo.huaji.utils.OkHttpUtils
import com.velmezo.huaji.utils.SaveUtil
import com.velmezo.huaji.utils.click
import com.velmezo.huaji.utils.jurisdictionUtil
import com.velmezo.huaji.utils.toast
import com.velmezo.huaji.utils.WindowPermissionCheck
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.Screen
import com.youth.banner.indicator.CircleIndicator
import kotlinx.android.synthetic.main.layout_home_1.*
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Home1Fragment : BaseViewModelFragment<TestViewModel>() {
    /**
     * Popup, adapter and list fields below are declared for this page, but none of the shown
     * methods reads or writes them.
     */
    private var bottomPopup: PopupWindow? = null
    private var bottomView: View? = null
    private var folderPopup: PopupWindow? = null
    private var folderView: View? = null
    private var taiBenView: View? = null
    private var popWidth = 0
    private var popHeight = 0
    private var mAdapter = HomeTaiBenAdapter()
    private var list: List<DeskClipBean.DataBean> = java.util.ArrayList()
    private var folderAdapter = TaiBenFolderAdapter()
    private var bannerList: MutableList<Any> = ArrayList()
    private var taiBenPopup: PopupWindow? = null
    private var mMediaProjectionManager: MediaProjectionManager? = null
    private var mMediaProjection: MediaProjection? = null

    /**
     * Request code passed with the screen-capture consent intent; onActivityResult acts only on
     * results carrying this code.
     */
    private val REQUEST_MEDIA_PROJECTION = 1
    /**
     * Broadcast action that startRecorder registers mStopActionReceiver for; receiving it stops
     * the recording and hands the file to upload.
     */
    private val ACTION_STOP = "com.velmezo.huaji.action.STOP"

    /**
     * Non-null exactly while a recording is set up or running: newRecorder's result is stored here
     * and stopRecorder resets it to null.
     */
    private var mRecorder: ScreenRecorder? = null
    /**
     * Kept across recordings so getOrCreateVirtualDisplay can reuse or resize it instead of
     * creating a second display per start.
     */
    private var mVirtualDisplay: VirtualDisplay? = null
    private var mNotifications: Notifications? = null
    /**
     * Nine columns, matching the nine color drawables added in initData, so the palette lays out
     * as a single row.
     */
    private var gridLinearLayout = GridLayoutManager(BaseApplication.mContext, 9)
    private var time: TimeCount? = null
    /**
     * Drawable ids in palette order; an item's position picks the color in the click handler set
     * up in initFunction2View.
     */
    private val colorList: MutableList<Int> = java.util.ArrayList()
    private val colorAdapter: ColorAdapter = ColorAdapter()

    override fun providerVMClass(): Class<TestViewModel> = TestViewModel::class.java

    override fun start() {
    }

    companion object {
        fun newInstance() = Home1Fragment()
    }

    override fun initData() {
        // Four seconds with one-second ticks; onTick toasts the whole seconds left and onFinish
        // starts or stops capture through executeCapturing.
        time = TimeCount(4000, 1000)
        colorList.add(R.drawable.img_color_1)
        colorList.add(R.drawable.img_color_2)
        colorList.add(R.drawable.img_color_3)
        colorList.add(R.drawable.img_color_4)
        colorList.add(R.drawable.img_color_5)
        colorList.add(R.drawable.img_color_6)
        colorList.add(R.drawable.img_color_7)
        colorList.add(R.drawable.img_color_8)
        colorList.add(R.drawable.img_color_9)
        colorAdapter.setList(colorList)
    }

    override fun initView() {
        // Must be set before requestMediaProjection or onActivityResult run, since both
        // dereference it with !!.
        mMediaProjectionManager = BaseApplication.mContext
            .getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mNotifications = Notifications(BaseApplication.mContext)
        initBanner()
        bt_video.click {
            // Picking proceeds only when jurisdictionUtil.getAll reports the needed permissions;
            // otherwise the tap does nothing here.
            if (jurisdictionUtil.getAll(activity)) {
                val gson = Gson()
                val paths = ArrayList<String>()
                val builder = myPhotoPickConfig.Builder(activity)
                    .imageLoader(GlideImageLoader())
                    .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT) //每行多少条
                    .pickMode(myPhotoPickConfig.MODE_PICK_MORE) //多选
                    .maxPickSize(3)
                    .setMimeType(2)
                    .showCamera(false)
                    .clipCircle(false) //是否是圆型裁剪
                    .showOriginal(false) //是否显示原图
                    .startCompression(false) //是否进行压缩操作
                // Up to three items can be picked; every original path is collected, but only the
                // first one is probed for a duration.
                builder.setCallback { photos ->
                    for (i in photos.indices) {
                        Log.d(getTAG(), "compressionPath: +++++++++++" + photos[i].compressionPath)
                        Log.d(getTAG(), "cameraImagePath: +++++++++++" + photos[i].cameraImagePath)
                        Log.d(getTAG(), "clipImagePath: +++++++++++" + photos[i].clipImagePath)
                        Log.d(getTAG(), "originalPath: +++++++++++" + photos[i].originalPath)
                        paths.add(photos[i].originalPath)
                    }
                    if (paths.isNotEmpty()) {
                        // media duration is reported in microseconds, null for a file it cannot read
                        val seconds = FFmpegCommand.getMediaInfo(paths[0], 0)?.div(1000000)
                        // Null and zero both count as unusable media and show a toast instead of
                        // opening the clip screen.
                        if (seconds != null && seconds > 0) {
                            val intent = Intent(activity, VideoClipActivity::class.java)
                            // All picked paths travel as one JSON array string under the "path"
                            // extra, for VideoClipActivity to parse back.
                            intent.putExtra("path", gson.toJson(paths))
                            startActivity(intent)
                        } else {
                            toast("请重新选择素材")
                        }
                    }
                }.build()
            }
        }

        bt_recording.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                // Builds the floating windows on the first tap only, because executeClick, called
                // inside initFloat, replaces this listener with one that just shows the panel.
                initFloat()
                showFunction1Small(true)
            }
        }
        bt_suspension.click {
            val intent = Intent(activity, TaiBenFolderActivity::class.java)
            startActivity(intent)
        }
        lv_distinguish.click {
            val intent = Intent(activity, ConversionActivity::class.java)
            startActivity(intent)
        }

        // This picker has showBtn(false) and maxPickSize(0); its callback only logs the picked
        // paths and starts no screen.
        lvCountdown.click {
            if (jurisdictionUtil.getAll(activity)) {
                val builder = myPhotoPickConfig.Builder(activity)
                    .imageLoader(GlideImageLoader())
                    .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT) //每行多少条
                    .pickMode(myPhotoPickConfig.MODE_PICK_MORE) //多选
                    .maxPickSize(0)
                    .setMimeType(2)
                    .showCamera(false)
                    .showBtn(false)
                    .clipCircle(false) //是否是圆型裁剪
                    .showOriginal(false) //是否显示原图
                    .startCompression(false) //是否进行压缩操作
                builder.setCallback { photos ->
                    for (i in photos.indices) {
                        Log.d(getTAG(), "compressionPath: +++++++++++" + photos[i].compressionPath)
                        Log.d(getTAG(), "cameraImagePath: +++++++++++" + photos[i].cameraImagePath)
                        Log.d(getTAG(), "clipImagePath: +++++++++++" + photos[i].clipImagePath)
                        Log.d(getTAG(), "originalPath: +++++++++++" + photos[i].originalPath)
                    }
                }.build()
            }
        }
    }

    /**
     * The local guidance image is always the first banner item, so position 0 opens
     * GuidanceActivity whatever the server returns.
     */
    private fun initBanner() {
        bannerList.add(R.drawable.img_guidance)
        val json = JSONObject()
        // The request body is a JSON object holding only the saved token.
        json.put("token", SaveUtil.token)
        Logger.d("test", "initBanner json:" + json)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestBanner, json.toString(), object : OkHttpUtils.HttpCallBack() {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "initBanner data:" + data)
                // The page may be gone by the time the answer arrives.
                if (view == null) return
                val bean = Gson().fromJson(data.toString(), BannerBean::class.java)
                if (bean != null && bean.data != null) {
                    // With the invite flag set, the invite image lands at position 1, ahead of any
                    // server URLs. For example, invite = 1 plus two URLs gives [guide, invite,
                    // url1, url2], and positions 2 and 3 have no click action.
                    if (bean.data.banner_invite == 1) {
                        bannerList.add(R.drawable.img_banner_inviation)
                    }
                    if (bean.data.data != null && bean.data.data.size > 0) {
                        for (i in 0 until bean.data.data.size) {
                            val url: String = bean.data.data[i].content
                            bannerList.add(url)
                        }
                    }
                    banner.addBannerLifecycleObserver(activity).setAdapter(
                        ImageBannerAdapter(
                            bannerList
                        )
                    ).setIndicator(CircleIndicator(activity))
                    // The listener closes over bean, so position 1 opens the invitation screen
                    // only when the invite image was really inserted there.
                    banner?.setOnBannerListener { _, position ->
                        if (position == 0) {
                            startActivity(Intent(activity, GuidanceActivity::class.java))
                        }
                        if (bean.data.banner_invite == 1 && position == 1) {
                            startActivity(Intent(activity, InvitationActivity::class.java))
                        }
                    }
                } else {
                    // A response without data still shows the carousel, holding just the guidance
                    // image.
                    banner.addBannerLifecycleObserver(activity).setAdapter(
                        ImageBannerAdapter(
                            bannerList
                        )
                    ).setIndicator(CircleIndicator(activity))
                    banner?.setOnBannerListener { _, position ->
                        if (position == 0) {
                            startActivity(Intent(activity, GuidanceActivity::class.java))
                        }
                    }
                }

            }

            override fun onError(meg: String) {
                if (view == null) return
                // On a failed request the carousel holds only the guidance image, so only position
                // 0 is clickable.
                banner.addBannerLifecycleObserver(activity).setAdapter(
                    ImageBannerAdapter(
                        bannerList
                    )
                ).setIndicator(CircleIndicator(activity))
                banner?.setOnBannerListener { _, position ->
                    if (position == 0) {
                        startActivity(Intent(activity, GuidanceActivity::class.java))
                    }
                }
                Logger.d("test", "initBanner meg:" + meg)
            }
        })
    }

    /**
     * Not read or written by any shown method; the only num in use is the local inside
     * TimeCount.onTick.
     */
    private var num = 0
    /**
     * Order matters: the panel (view1_small) is built before the doodle window, whose cancel
     * button reads the panel's paint button, and view4 is built before initAnim looks up its
     * views. The "anim" observer is tied to this fragment's lifecycle and rebuilds the countdown
     * animation each time that event is posted.
     */
    private fun initFloat() {
        initFunction1View()
        initFunction2View()
        initFunction4ViewAnim()
        executeClick()
        initAnim()
        LiveEventBus.get<Any>("anim").observe(this) {
            initAnim()
        }
    }

    private fun executeClick() {
        // Overrides the listener from initView so later taps only show the existing panel instead
        // of building duplicate windows under the same tags.
        bt_recording.setOnClickListener {
            if (WindowPermissionCheck.checkPermission(activity)) {
                showFunction1Small(true)
            }
        }
    }

    private fun initAnim() {

        Log.d("test", "重新初始化动画")
        // Binds the countdown animation to the image and layout inside view4, so
        // initFunction4ViewAnim must have inflated view4 first.
        CountDownAnimUtil.initAnimal(view4.findViewById<ImageView>(R.id.ivAnim), view4
            .findViewById<RelativeLayout>(R.id.animLayout))
            .setOnFinishListener(object : CountDownAnimUtil.OnFinishListener {
                override fun finish() {
                    Log.d("test", "动画结束,开始录屏")
                    // The overlay is hidden before capture begins, and capture uses the projection
                    // stored by onActivityResult; startCapturing returns at once if that
                    // projection is null.
                    showFunction4(false)
                    startCapturing(mMediaProjection)
                }
            })
    }

    private lateinit var view2: View
    private lateinit var view2_small: View
    /**
     * Builds the full-screen doodle window and its small launcher. Both are registered with
     * FloatWindow but kept GONE until the paint toggle or launcher shows them. When no activity is
     * attached, 9999 stands in for the screen size.
     */
    private fun initFunction2View() {
        //获取屏幕宽高
        val widthPixel = activity?.windowManager?.defaultDisplay?.width ?: 9999
        val heightPixel = activity?.windowManager?.defaultDisplay?.height ?: 9999

        view2 = LayoutInflater.from(context).inflate(R.layout.layout_function_view2, null)
        FloatWindow.with(BaseApplication.mContext)
            .setView(view2)
            .setWidth(widthPixel)
            .setHeight(heightPixel)
            .setX(Screen.width, 0f)
            .setY(Screen.height, 0f)
            .setDesktopShow(true)
            .setTag("functionView2")
            .build()

        // The paint tool starts selected, matching the doodle view's default drawing mode.
        view2.findViewById<ImageView>(R.id.v2_paint).isSelected = true
        val middleDoodleView = MiddleDoodleView(context)
        view2.findViewById<FrameLayout>(R.id.middleContainer).addView(
            middleDoodleView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        //颜色列表
        view2.findViewById<RecyclerView>(R.id.rvColor).layoutManager = gridLinearLayout
        view2.findViewById<RecyclerView>(R.id.rvColor).adapter = colorAdapter
        // Positions 0 to 8 follow the order of colorList; any other position matches no branch and
        // leaves the current color unchanged.
        colorAdapter.setOnItemClickListener { adapter, view, position ->
            when (position) {
                0 -> {
                    middleDoodleView.setColorParse("#000000")
                }
                1 -> {
                    middleDoodleView.setColorParse("#FBFBFB")
                }
                2 -> {
                    middleDoodleView.setColorParse("#FF6D00")
                }
                3 -> {
                    middleDoodleView.setColorParse("#FF0000")
                }
                4 -> {
                    middleDoodleView.setColorParse("#FFFF00")
                }
                5 -> {
                    middleDoodleView.setColorParse("#99FF00")
                }
                6 -> {
                    middleDoodleView.setColorParse("#00A2FF")
                }
                7 -> {
                    middleDoodleView.setColorParse("#6500FF")
                }
                8 -> {
                    middleDoodleView.setColorParse("#FF0090")
                }
            }
        }
        // The window is shown once, but its root is GONE, so nothing is visible until
        // showFunction2(true).
        FloatWindow.get("functionView2").show()
        view2.rootView.visibility = View.GONE
        // INVISIBLE keeps the palette's space; the paint and clear tools switch it to GONE, and
        // the color tool makes it VISIBLE.
        view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.INVISIBLE
        // Paint, clear and color act as a radio group: each handler selects itself, clears the
        // other two, and sets whether strokes can be deleted.
        view2.findViewById<ImageView>(R.id.v2_paint).click {
            view2.findViewById<ImageView>(R.id.v2_paint).isSelected = true
            view2.findViewById<ImageView>(R.id.v2_clear).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_color).isSelected = false
            view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.GONE
            middleDoodleView.setDeletable(false)
        }
        view2.findViewById<ImageView>(R.id.v2_clear).click {
            view2.findViewById<ImageView>(R.id.v2_paint).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_clear).isSelected = true
            view2.findViewById<ImageView>(R.id.v2_color).isSelected = false
            view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.GONE
            middleDoodleView.setDeletable(true)

        }
        view2.findViewById<ImageView>(R.id.v2_color).click {
            toast("颜色")
            view2.findViewById<ImageView>(R.id.v2_paint).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_clear).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_color).isSelected = true
            view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.VISIBLE
            middleDoodleView.setDeletable(false)
        }
        // Flips the panel's paint button and uses its new state, so closing the doodle here leaves
        // that button in step with the window. This is the same toggle the panel's paint button
        // runs itself.
        view2.findViewById<ImageView>(R.id.v2_cancel).click {
            view1_small.findViewById<ImageView>(R.id.pant_small).isSelected =
                !view1_small.findViewById<ImageView>(R.id.pant_small).isSelected
            showFunction2(view1_small.findViewById<ImageView>(R.id.pant_small).isSelected)

        }

        //小控制面板
        view2_small =
            LayoutInflater.from(context).inflate(R.layout.layout_function_view2_small, null)
        // Built but left hidden; showFunction2Small toggles it, and its button swaps it for the
        // full doodle window.
        view2_small.rootView.visibility = View.GONE
        FloatWindow.with(BaseApplication.mContext)
            .setWidth(view2_small.findViewById<RelativeLayout>(R.id.paintSmallLayout).layoutParams.width)
            .setHeight(view2_small.findViewById<RelativeLayout>(R.id.paintSmallLayout).layoutParams.height)
            .setView(view2_small)
            .setX(Screen.width, 0f)
            .setY(Screen.height, 0.5f)
            .setDesktopShow(true)
            .setTag("functionView2_small")
            .build()
        view2_small.findViewById<ImageView>(R.id.paintSmall).click {
            showFunction2Small(false)
            showFunction2(true)
        }
    }

    /**
     * Shows the tagged window each time and then sets its root visibility. Hiding is done through
     * GONE, not by hiding the window, so this needs the window built in initFunction2View first.
     */
    private fun showFunction2Small(visible: Boolean) {
        FloatWindow.get("functionView2_small").show()
        if (visible) {
            view2_small.rootView.visibility = View.VISIBLE
        } else {
            view2_small.rootView.visibility = View.GONE
        }
    }

    private fun showFunction2(visible: Boolean) {
        FloatWindow.get("functionView2").show()
        if (visible) {
            view2.rootView.visibility = View.VISIBLE
        } else {
            view2.rootView.visibility = View.GONE
        }
    }

    private lateinit var view1_small: View
    private fun initFunction1View() {
        Log.d("test", "初始化方法被调用initFunction1View ")
        // view1_small is lateinit and read by updateViewStatus, so it is inflated here before that
        // first call sets the idle start/stop state.
        view1_small = LayoutInflater.from(context).inflate(R.layout.layout_function_view1_small, null)
        updateViewStatus()

        view1_small.rootView.visibility = View.GONE
        // The panel's size comes from its layout params. It is placed by fractions of the screen:
        // 0.8 of the width and 0.5 of the height.
        FloatWindow.with(BaseApplication.mContext)
            .setWidth(view1_small.findViewById<RelativeLayout>(R.id.videoSmallLayout).layoutParams.width)
            .setHeight(view1_small.findViewById<RelativeLayout>(R.id.videoSmallLayout).layoutParams.height)
            .setView(view1_small)
            .setX(Screen.width, 0.8f)
            .setY(Screen.height, 0.5f)
            .setDesktopShow(true)
            .setTag("functionView1_small")
            .build()
        // Start and stop buttons both run executeCapturing, which toggles on mRecorder;
        // updateViewStatus shows only one of the two at a time.
        view1_small.findViewById<ImageView>(R.id.startRecord_small).click {
            if (jurisdictionUtil.getAll(activity)) {
                executeCapturing()
            }
        }
        view1_small.findViewById<ImageView>(R.id.endRecord_small).click {
            if (jurisdictionUtil.getAll(activity)) {
                executeCapturing()
            }
        }
        view1_small.findViewById<ImageView>(R.id.pant_small).click {
            view1_small.findViewById<ImageView>(R.id.pant_small).isSelected =
                !view1_small.findViewById<ImageView>(R.id.pant_small).isSelected
            showFunction2(view1_small.findViewById<ImageView>(R.id.pant_small).isSelected)
        }

        view1_small.findViewById<ImageView>(R.id.screenShots_small).click {
            showFunction1Small(false)
        }
        // Local state captured by the listener below; each tap on clickView flips both toolbars
        // between GONE and VISIBLE together.
        var isTool = false
        view1_small.findViewById<View>(R.id.clickView).setOnClickListener {
            if (isTool) {
                view1_small.findViewById<LinearLayout>(R.id.video_tool).visibility = View.GONE
                view1_small.findViewById<LinearLayout>(R.id.video_tool2).visibility = View.GONE
                isTool = false
            } else {
                view1_small.findViewById<LinearLayout>(R.id.video_tool).visibility = View.VISIBLE
                view1_small.findViewById<LinearLayout>(R.id.video_tool2).visibility = View.VISIBLE
                isTool = true
            }

        }
    }

    private fun showFunction1Small(visible: Boolean) {
        FloatWindow.get("functionView1_small").show()
        if (visible) {
            view1_small.rootView.visibility = View.VISIBLE
        } else {
            view1_small.rootView.visibility = View.GONE
        }
    }

    private lateinit var view4: View
    /**
     * Full-screen overlay for the countdown animation, built hidden; showFunction4 toggles it and
     * initAnim binds the animation to its views.
     */
    private fun initFunction4ViewAnim() {
        //获取屏幕宽高
        val widthPixel: Int = activity?.windowManager?.defaultDisplay?.width ?: 9999
        val heightPixel: Int = activity?.windowManager?.defaultDisplay?.height ?: 9999
        view4 = LayoutInflater.from(context).inflate(R.layout.layout_function_view4_anim, null)
        view4.rootView.visibility = View.GONE
        FloatWindow.with(BaseApplication.mContext)
            .setView(view4)
            .setWidth(widthPixel)
            .setHeight(heightPixel)
            .setX(Screen.width, 0f)
            .setY(Screen.height, 0f)
            .setDesktopShow(true)
            .setTag("functionView4")
            .build()
    }

    /**
     * Acts as a toggle. While recording, it stops and uploads. Otherwise it checks storage and
     * audio permissions, asks for projection consent if no projection is held, and then starts at
     * once or plays the countdown. With the countdown or consent still pending, mRecorder is null,
     * so updateViewStatus leaves the panel idle.
     */
    private fun executeCapturing() {
        if (mRecorder != null) {
            stopRecordingAndOpenFile(BaseApplication.mContext)
        } else {
            if (hasPermissions()) {
                if (mMediaProjection == null) {
                    requestMediaProjection()
                } else {
                    Logger.d("test", "开始录屏  " + SaveUtil.delayTime)
                    // A delay of 0 skips the countdown; any other value hands the start to the
                    // animation's finish listener set in initAnim.
                    if (SaveUtil.delayTime == 0) {
                        startCapturing(mMediaProjection)
                    } else {
                        CountDownAnimUtil.clickAnimal()
                        showFunction4(true)
                    }
                }
            } else {
                requestPermissions()
            }
        }
        updateViewStatus()
    }

    /**
     * The video config is required and the audio config is optional. A null audio config means a
     * silent recording, which is why only the video result is checked.
     */
    private fun startCapturing(mediaProjection: MediaProjection?) {
        if (mediaProjection == null) {
            return
        }
        toast("开始录制")
        val video = createVideoConfig()
        val audio = createAudioConfig()
        if (video == null) {
            val msg = getString(R.string.create_screenRecorder_failure)
            toast(msg)
            return
        }
        val dir = getSavingDir()
        // Without an existing or creatable directory, nothing is recorded and the method returns.
        if (!dir.exists() && !dir.mkdirs()) {
            cancelRecorder()
            return
        }
        val format = "yyyyMMdd-HHmmss"
        val formatter = SimpleDateFormat(format, Locale.US)
        // The name combines a timestamp formatted with Locale.US, which keeps ASCII digits, and
        // the encode size, e.g. "Screenshots-<timestamp>-720x1280.mp4".
        val file = File(
            dir,
            "Screenshots-" + formatter.format(Date()) + "-" + video.width + "x" + video.height + ".mp4"
        )

        Log.d("@@", "Create recorder with :$video \n $audio\n $file")
        // mRecorder is set before the permission re-check so cancelRecorder, which returns early
        // on null, can tear it down.
        mRecorder = newRecorder(mediaProjection, video, audio, file)

        if (hasPermissions()) {
            startRecorder()
        } else {
            cancelRecorder()
        }
        // Runs after mRecorder is set, so the panel switches to stop button, timer and running
        // chronometer.
        updateViewStatus()
    }

    private fun newRecorder(
        mediaProjection: MediaProjection,
        video: VideoEncodeConfig,
        audio: AudioEncodeConfig?,
        output: File
    ): ScreenRecorder {
        val display = getOrCreateVirtualDisplay(mediaProjection, video)
        val r = ScreenRecorder(video, audio, display, output.absolutePath)
        r.setCallback(object : ScreenRecorder.Callback {
            // First presentation time seen, in microseconds; later times are measured from it so
            // the notification starts at zero.
            var startTime: Long = 0
            override fun onStop(error: Throwable?) {
                // Stopping is posted to the UI thread, which suggests the callback may arrive on
                // another thread; the file handling below runs on the calling thread.
                activity?.runOnUiThread { stopRecorder() }
                if (error != null) {
                    this@Home1Fragment.toast("Recorder error ! See logcat for more details")
                    error.printStackTrace()
                    output.delete()
                } else {
                    // A successful recording is announced to the media scanner so the new file is
                    // indexed.
                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setData(Uri.fromFile(output))
                    context?.sendBroadcast(intent)
                }
            }

            override fun onStart() {
                mNotifications?.recording(0)
            }

            override fun onRecording(presentationTimeUs: Long) {
                if (startTime <= 0) {
                    startTime = presentationTimeUs
                }
                // Microseconds to milliseconds: start 5,000,000 and current 8,500,000 give
                // (3,500,000)/1000 = 3500 ms.
                val time = (presentationTimeUs - startTime) / 1000
                mNotifications?.recording(time)
            }
        })
        return r
    }

    /**
     * Creates the display once with no surface and density 1. Later calls reuse it and resize only
     * when its size differs from the config, e.g. 1280x720 to 1920x1080 after a resolution change.
     */
    private fun getOrCreateVirtualDisplay(mediaProjection: MediaProjection, config: VideoEncodeConfig): VirtualDisplay? {
        if (mVirtualDisplay == null) {
            mVirtualDisplay = mediaProjection.createVirtualDisplay(
                "ScreenRecorder-display0",
                config.width,  // width
                config.height,  // height
                1,  // density
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                null,  // surface
                null,
                null
            )
        } else {
            // resize if size not matched
            val size = Point()
            mVirtualDisplay?.display?.getSize(size)
            if (size.x != config.width || size.y != config.height) {
                mVirtualDisplay?.resize(config.width, config.height, 1)
            }
        }
        return mVirtualDisplay
    }

    /**
     * Recordings go to a "Screenshots" folder under the shared Movies directory.
     */
    private fun getSavingDir(): File {
        return File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES
            ), "Screenshots"
        )
    }

    private fun requestMediaProjection() {
        Log.d("test", "调用方法 requestMediaProjection")
        // Only the activity starts the consent screen, so the result reaches onActivityResult
        // below only if the activity passes it on with this request code.
        val captureIntent = mMediaProjectionManager!!.createScreenCaptureIntent()
        activity?.startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION)
    }

    /**
     * Registered in startRecorder and unregistered in stopRecorder; any intent other than
     * ACTION_STOP is ignored.
     */
    private val mStopActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("test", "接受广播，停止录制")
            if (ACTION_STOP == intent.action) {
                stopRecordingAndOpenFile(context)
            }
        }
    }

    private fun createVideoConfig(): VideoEncodeConfig? {
        val codec: String = getSelectedVideoCodec() ?: return null
        Log.d("test", "设置 codec:$codec")
        val iframe = getSelectedIFrameInterval()
        Log.d("test", "设置 iframe:$iframe")
        val bitrate = getSelectedVideoBitrate()
        Log.d("test", "设置 bitrate:$bitrate")
        val framerate = getSelectedFramerate()
        Log.d("test", "设置 framerate:$framerate")
        val isLandscape = isLandscape()
        Log.d("test", "设置 isLandscape:$isLandscape")
        // wh holds the longer side first. Landscape takes it as width; portrait swaps them, so
        // setting 3 in portrait gives width 1080 and height 1920.
        val wh = getSelectedWithHeight()
        val width = wh[if (isLandscape) 0 else 1]
        val height = wh[if (isLandscape) 1 else 0]
        Log.d("test", "设置 width:$width")
        Log.d("test", "设置 height:$height")
        val profileLevel = getSelectedProfileLevel()
        // The codec name is fixed, and the profile level is null.
        return VideoEncodeConfig(
            width,
            height,
            bitrate,
            framerate,
            iframe,
            codec,
            "video/avc",
            profileLevel
        )
    }

    private fun createAudioConfig(): AudioEncodeConfig? {
        val audio = SaveUtil.audio
        Log.d("test", "配置 audio$audio")
        // Audio is off unless SaveUtil.audio is set; null here makes the recording video only.
        if (!audio) return null
        val codec: String = getSelectedAudioCodec() ?: return null
        val bitrate: Int = getSelectedAudioBitrate()
        val samplerate: Int = getSelectedAudioSampleRate()
        val channelCount: Int = getSelectedAudioChannelCount()
        val profile: Int = getSelectedAudioProfile()
        return AudioEncodeConfig(
            codec,
            "audio/mp4a-latm",
            bitrate,
            samplerate,
            channelCount,
            profile
        )
    }

    private fun getSelectedFramerate(): Int {
        return SaveUtil.frames
    }

    private fun isLandscape(): Boolean {
        return SaveUtil.orientation == 1
    }

    /**
     * Settings 1, 2 and 3 choose 480x360, 1280x720 and 1920x1080; any other value falls back to
     * 1280x720.
     */
    private fun getSelectedWithHeight(): IntArray {
        return when (SaveUtil.video) {
            1 -> {
                intArrayOf(480, 360)
            }
            2 -> {
                intArrayOf(1280, 720)
            }
            3 -> {
                intArrayOf(1920, 1080)
            }
            else -> {
                intArrayOf(1280, 720)
            }
        }
    }

    private fun getSelectedAudioSampleRate(): Int {
        return 44100
    }

    private fun getSelectedAudioChannelCount(): Int {
        return 1
    }

    private fun getSelectedAudioProfile(): Int {
        return 1
    }

    private fun getSelectedProfileLevel(): MediaCodecInfo.CodecProfileLevel? {
        return null
    }

    private fun getSelectedIFrameInterval(): Int {
        return 1
    }

    private fun getSelectedVideoBitrate(): Int {
        return 800000
    }

    private fun getSelectedAudioBitrate(): Int {
        return 80000
    }

    private fun getSelectedVideoCodec(): String? {
        return "OMX.google.h264.encoder"
    }

    private fun getSelectedAudioCodec(): String? {
        return "OMX.google.aac.encoder"
    }

    private val mLockScreenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("test", "接受广播，锁屏1")
            if (Intent.ACTION_SCREEN_OFF == intent.action) {
                Log.d("test", "接受广播，锁屏2")
                // With lockContinue set, turning the screen off keeps recording; otherwise it
                // stops and uploads like the stop button.
                if (!SaveUtil.lockContinue) {
                    stopRecordingAndOpenFile(context)
                }
            }
        }
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so OR-ing the checks stays 0 only if
     * every one passes; one denial gives 0 | -1 = -1. RECORD_AUDIO is checked only when audio is
     * enabled.
     */
    private fun hasPermissions(): Boolean {
        val pm = BaseApplication.mContext.packageManager
        val packageName = BaseApplication.mContext.packageName

        var ret = PackageManager.PERMISSION_GRANTED

        ret = if (SaveUtil.audio) {
            ret or pm.checkPermission(Manifest.permission.RECORD_AUDIO, packageName)
        } else {
            ret
        }
        ret = ret or pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName)
        return ret == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions() {
        jurisdictionUtil.getAll(activity)
    }


    /**
     * Shows the permission-denied toast and tears down the recorder; when no recorder exists, it
     * does nothing, not even the toast.
     */
    private fun cancelRecorder() {
        if (mRecorder == null) return
        toast(getString(R.string.permission_denied_screen_recorder_cancel))
        stopRecorder()
    }

    private fun startRecorder() {
        if (mRecorder == null) return
        mRecorder?.start()
        // Both receivers are registered on the application context after start, which is why
        // stopRecorder unregisters them from the same context.
        BaseApplication.mContext.registerReceiver(mStopActionReceiver, IntentFilter(ACTION_STOP))
        BaseApplication.mContext.registerReceiver(mLockScreenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    /**
     * When the system ends the projection, the recorder is stopped without uploading the file, and
     * the dead projection and its display are dropped, so the next start asks for consent again.
     */
    private val mProjectionCallback: MediaProjection.Callback = object : MediaProjection.Callback() {
        override fun onStop() {
            if (mRecorder != null) {
                stopRecorder()
            }
            mVirtualDisplay?.release()
            mVirtualDisplay = null
            mMediaProjection = null
        }
    }

    /**
     * The saved path is read before stopRecorder nulls mRecorder. The upload runs under an empty
     * StrictMode VM policy, so no VM-policy checks fire during that call, and the previous policy
     * is restored in finally even if upload throws.
     */
    private fun stopRecordingAndOpenFile(context: Context) {
        Log.d(getTAG(), "stopRecordingAndOpenFile: ++++++++++++++++++++1")
        if (mRecorder == null) return
        toast("停止录制")
        val file = File(mRecorder?.savedPath)
        stopRecorder()
        val policy = StrictMode.getVmPolicy()
        try {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            UploadService.upload(context, file)
        } finally {
            StrictMode.setVmPolicy(policy)
        }
        updateViewStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result without data ends here, so no projection is stored and the panel stays idle.
        if (data == null) {
            return
        }
        Log.d(getTAG(), "onActivityResult: ++++++++++++$requestCode")
        Log.d(getTAG(), "onActivityResult: ++++++++++++$resultCode")
        Log.d(getTAG(), "onActivityResult: ++++++++++++$data")
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // A null projection is logged and ignored.
            val mediaProjection: MediaProjection = mMediaProjectionManager!!.getMediaProjection(resultCode, data)
                ?: run {
                    Log.e("@@", "media projection is null")
                    return
                }
            mMediaProjection = mediaProjection
            // Handler() binds to the calling thread's looper, so mProjectionCallback.onStop runs
            // on that thread.
            mMediaProjection?.registerCallback(mProjectionCallback, Handler())

            if (SaveUtil.delayTime == 0) {
                startCapturing(mMediaProjection)
            } else {
                CountDownAnimUtil.clickAnimal()
                showFunction4(true)
            }
        }

    }

    /**
     * Unlike the other show methods, this one checks that the tagged window exists before showing
     * it, so it can be reached before initFunction4ViewAnim has built it.
     */
    private fun showFunction4(visible: Boolean) {
        if (FloatWindow.get("functionView4") != null) {
            FloatWindow.get("functionView4").show()
        }
        if (visible) {
            view4.rootView.visibility = View.VISIBLE
        } else {
            view4.rootView.visibility = View.GONE
        }
    }

    /**
     * The recorder is stopped first, then the display is detached and released, and finally the
     * projection is stopped. Each reference is nulled so a later call finds nothing to release.
     * The floating windows go too, so a new page builds its own under the same tags.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopRecorder()
        listOf("functionView1_small", "functionView2", "functionView2_small", "functionView4").forEach { FloatWindow.destroy(it) }
        if (mVirtualDisplay != null) {
            mVirtualDisplay!!.setSurface(null)
            mVirtualDisplay!!.release()
            mVirtualDisplay = null
        }
        if (mMediaProjection != null) {
            mMediaProjection!!.unregisterCallback(mProjectionCallback)
            mMediaProjection!!.stop()
            mMediaProjection = null
        }
    }

    /**
     * Safe to call when idle: the notification is cleared and mRecorder reset either way.
     * Unregistering throws when a receiver was never registered, for example if the recorder was
     * cancelled before startRecorder ran, and that exception is swallowed here.
     */
    private fun stopRecorder() {
        mNotifications!!.clear()
        if (mRecorder != null) {
            mRecorder!!.quit()
        }
        mRecorder = null
        try {
            BaseApplication.mContext.unregisterReceiver(mStopActionReceiver)
            BaseApplication.mContext.unregisterReceiver(mLockScreenReceiver)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Requires view1_small to be inflated. While recording, it hides the start icons, shows the
     * stop button and timer, and restarts the chronometer from the current time on every call;
     * when idle, it restores the start controls and stops the chronometer.
     */
    private fun updateViewStatus() {
        if (mRecorder != null) {
            view1_small.findViewById<ImageView>(R.id.startRecord_small).visibility = View.GONE
            view1_small.findViewById<ImageView>(R.id.videoSmall).visibility = View.GONE
            view1_small.findViewById<LinearLayout>(R.id.lv_time).visibility = View.VISIBLE
            view1_small.findViewById<ImageView>(R.id.endRecord_small).visibility = View.VISIBLE
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).base = SystemClock.elapsedRealtime()
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).format = "%s"
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).start()
        } else {
            view1_small.findViewById<ImageView>(R.id.startRecord_small).visibility = View.VISIBLE
            view1_small.findViewById<ImageView>(R.id.endRecord_small).visibility = View.GONE
            view1_small.findViewById<ImageView>(R.id.videoSmall).visibility = View.VISIBLE
            view1_small.findViewById<LinearLayout>(R.id.lv_time).visibility = View.GONE
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).stop()
        }
    }

    /**
     * Returns without effect if the activity or camera is null. Otherwise it sets the camera
     * preview rotation from the sensor orientation and the current display rotation; unknown
     * rotations count as 0.
     */
    fun setCameraDisplayOrientation(activity: Activity?, cameraId: Int, camera: Camera?) {
        if (activity == null) {
            return
        }
        if (camera == null) {
            return
        }
        val info = CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = activity.windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
            else -> degrees = 0
        }
        val result: Int
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the sum is inverted. For example, sensor 270 with
            // display rotation 0 gives degree 270 and result (360 - 270) % 360 = 90.
            val degree = (info.orientation + degrees) % 360
            result = (360 - degree) % 360  // compensate the mirror
        } else {  // back-facing
            // For a back camera the display rotation is subtracted. For example, sensor 90 with
            // display rotation 90 gives (90 - 90 + 360) % 360 = 0; adding 360 keeps the value
            // non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
    }

    override fun layoutId(): Int {
        return R.layout.layout_home_1
    }

    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the remaining time, so a tick at 2998 ms shows 2.
            val num: Long = millisUntilFinished / 1000
            Log.d("test", "倒计时：millisUntilFinished：$num")
            this@Home1Fragment.toast(num.toString())
        }

        override fun onFinish() {
            Log.d("test", "TimeCount onFinish")
            // When the countdown ends, it calls the same toggle as the panel buttons: it starts a
            // capture if none is running, or stops the current one.
            executeCapturing()
        }
    }


}
