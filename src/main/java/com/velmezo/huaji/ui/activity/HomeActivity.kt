/*
 * Hosts the main three-page screen: a ViewPager of three fragments kept in step with a bottom
 * RadioGroup, a toolbar restyled per tab, and a drop-down popup for creating a folder or opening
 * TaiBenActivity. initData sets up the toolbar and popup. It then either sends the user to
 * LoginActivity when no token is stored, or starts a chain of two POST requests (channel, then
 * user detail) that may open VipActivity. initView must run before any paging, since the listeners
 * read titleList, fragments and mTabRadioGroup. The popup actions are gated by isMember() and by
 * the SaveUtil counters popup and taiBen.
 */
package com.velmezo.huaji.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener

import com.google.gson.Gson
import com.velmezo.huaji.R
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.bean.ChannelBean
import com.velmezo.huaji.bean.UserDetailBean
import com.velmezo.huaji.bean.UserEdit
import com.velmezo.huaji.constant.ApiConfig
import com.velmezo.huaji.ui.activity.home.Home1Fragment
import com.velmezo.huaji.ui.activity.home.Home2Fragment
import com.velmezo.huaji.ui.activity.home.Home4Fragment
import com.velmezo.huaji.ui.view.dialog.ActionConfirmEditTextDialog
import com.velmezo.huaji.ui.view.dialog.VipDialog
import com.velmezo.huaji.utils.APKVersionCodeUtils
import com.velmezo.huaji.utils.Logger
import com.velmezo.huaji.utils.OkHttpUtils
import com.velmezo.huaji.utils.SaveUtil
import com.velmezo.huaji.utils.click
import com.velmezo.huaji.utils.isNotNull

import org.json.JSONObject

class HomeActivity : BaseActivity() {
    /**
     * Index of the page last reported by onPageSelected; used only to pick the toolbar title from
     * titleList.
     */
    private var pos: Int = 0
    private var bottomList: List<String>? = null
    /**
     * Titles indexed like the pages and the radio buttons, so index 1 is both the second fragment
     * and the second tab.
     */
    private lateinit var titleList: MutableList<String>

    /**
     * Its size drives getCount and offscreenPageLimit, but getItem returns the three fragment
     * fields directly rather than reading this list.
     */
    private lateinit var fragments: ArrayList<Fragment>
    private var home1Fragment = Home1Fragment.newInstance()//首页
    private var home2Fragment = Home2Fragment.newInstance()//草稿箱
    private var home4Fragment = Home4Fragment.newInstance() //我的

    private var mPermissionDialog: AlertDialog? = null
    private val permissionArray = arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
    private var mPermissionList = ArrayList<String>()


    private lateinit var mTabRadioGroup: RadioGroup
    private lateinit var viewPager: ViewPager


    private lateinit var centerView: View
    /**
     * Built once in setPopWindow; the tanBenAdd click and both popup actions use it, so
     * setPopWindow must run before them.
     */
    private lateinit var centerPopup: PopupWindow


    override fun layoutId(): Int = R.layout.activity_home

    override fun start() {
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setTop("")
    }


    @SuppressLint("ResourceType")
    override fun initData() {
        requestMember()
        // Must come before the tanBenAdd click handler below, which shows centerPopup and would
        // fail on an uninitialised lateinit.
        setPopWindow()

        findViewById<TextView>(R.id.toolbar_title).visibility = View.VISIBLE
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.head_color))
        findViewById<ImageButton>(R.id.toolbar_left_image_back).visibility = View.GONE
        findViewById<ImageView>(R.id.set_up).setOnClickListener {
            startActivity(Intent(this, InformationActivity::class.java))
        }
        findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))

        // Without a stored token the login screen is opened on top of this one and the
        // channel/user-detail chain is skipped entirely; this activity is not finished.
        if (!SaveUtil.getToken().isNotNull()) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            requestChannel()
        }


        findViewById<ImageView>(R.id.tanBenAdd).click {
            // Anchored under the add button and shifted 200 px left and 400 px up from its
            // bottom-left corner; bgAlpha(0.5f) here is undone by the dismiss listener's
            // bgAlpha(1.0f).
            centerPopup.showAsDropDown(findViewById<ImageView>(R.id.tanBenAdd), -200, -400)
            bgAlpha(0.5f)
        }
    }

    override fun onResume() {
        super.onResume()
        requestMember()
    }

    /**
     * Inflates the popup layout, attaches the two action handlers, then wraps the view in a
     * focusable PopupWindow that closes on an outside touch.
     */
    private fun setPopWindow() {
        centerView = LayoutInflater.from(this).inflate(R.layout.layout_taiben_pop, null)
        centerView.findViewById<TextView>(R.id.lvDeskClips).click {
            // Non-members get the VIP dialog instead of the name prompt, and the popup stays open;
            // any dialog item opens VipActivity whatever its position.
            if (!isMember()) {
                SaveUtil.popup += 1
                VipDialog(this@HomeActivity)
                    .builder()
                    .setOnClickItemListener(object : VipDialog.OnClickItemListener {
                        override fun onItemClick(pos: Int, string: String) {
                            val intent = Intent(
                                this@HomeActivity,
                                VipActivity::class.java
                            )
                            startActivity(intent)
                        }
                    }).show()
            } else {
                // Members get a name prompt; the popup is dismissed right after the dialog is
                // shown, without waiting for the user to confirm.
                ActionConfirmEditTextDialog(this@HomeActivity)
                    .setContentHint("请输入题词台本夹的名称")
                    .setConfirmText("确定")
                    .setCancelText("取消")
                    .setOnClickListener(object : ActionConfirmEditTextDialog.OnClickListener {
                        override fun onClick(etContent: EditText,) {
                            val trim = etContent.text.toString().trim()
                            // A name that trims to empty, such as "   ", only shows a failure
                            // toast and sends no request.
                            if (trim.isNotEmpty()) {
                                folderAdd(trim)

                            } else {
                                showToastFailure("请输入名称")
                            }

                        }
                    }).show()
                centerPopup.dismiss()
            }


        }

        // Members always go straight to TaiBenActivity; non-members pass only when SaveUtil.popup
        // is not 0 and SaveUtil.taiBen is below 3.
        centerView.findViewById<TextView>(R.id.lvTaibens).click {
            if (!isMember()){
                // First gate: with popup still 0 the VIP dialog is shown and popup becomes 1, so
                // the next tap skips this branch.
                if (!isMember() && SaveUtil.popup == 0){
                    SaveUtil.popup += 1
                    VipDialog(this@HomeActivity)
                        .builder()
                        .setOnClickItemListener(object : VipDialog.OnClickItemListener {
                            override fun onItemClick(pos: Int, string: String) {
                                val intent = Intent(
                                    this@HomeActivity,
                                    VipActivity::class.java
                                )
                                startActivity(intent)
                            }
                        }).show()
                }else if (SaveUtil.taiBen >= 3){
                    SaveUtil.popup += 1
                    VipDialog(this@HomeActivity)
                        .builder()
                        .setOnClickItemListener(object : VipDialog.OnClickItemListener {
                            override fun onItemClick(pos: Int, string: String) {
                                val intent = Intent(
                                    this@HomeActivity,
                                    VipActivity::class.java
                                )
                                startActivity(intent)
                            }
                        }).show()
                }else{
                    val intent = Intent(
                        this@HomeActivity,
                        TaiBenActivity::class.java
                    )
                    startActivity(intent)
                    // The popup is closed only on the paths that open TaiBenActivity; on the
                    // dialog paths it stays visible.
                    centerPopup.dismiss()
                }

            }else{
                val intent = Intent(
                    this@HomeActivity,
                    TaiBenActivity::class.java
                )
                startActivity(intent)
                centerPopup.dismiss()
            }

        }


        centerPopup = PopupWindow(centerView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        centerPopup.isFocusable = true
        // Width is 60% of the display width by integer math, e.g. 1080 px gives 1080 * 6 / 10 =
        // 648 px; height stays WRAP_CONTENT.
        centerPopup.width = windowManager.defaultDisplay.width * 6 / 10
        centerPopup.softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        centerPopup.softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        centerPopup.isTouchable = true
        centerPopup.isOutsideTouchable = true

        centerPopup.animationStyle = R.style.ActionCenter
        // Every way the popup closes (outside touch, dismiss calls) restores bgAlpha to 1.0.
        centerPopup.setOnDismissListener {
            bgAlpha(1.0f)
        }
        if (centerPopup.isShowing) {
            centerPopup.dismiss()
        }
    }


    /**
     * Posts the token and the trimmed folder title to the folder-add endpoint and parses the reply
     * as UserEdit.
     */
    internal fun folderAdd(content: String) {
        val jsonObjectDirectory = JSONObject()
        jsonObjectDirectory.put("token", SaveUtil.getToken())
        jsonObjectDirectory.put("title", content)

        Logger.d("test", "添加台本夹 json:$jsonObjectDirectory")
        val json = jsonObjectDirectory.toString()
        val url = ApiConfig.requestFolderAdd
        OkHttpUtils.getInstance().postJson(url,
            json, object : OkHttpUtils.HttpCallBack() {
                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "添加台本夹 data:$data")
                    val result = Gson().fromJson(data.toString(),
                        UserEdit::class.java)
                    // Any status other than 1 is ignored silently, as is onError apart from a log
                    // line.
                    if (result.status == 1) {
                        showToastSuccess("创建成功")
                        // After a successful create, home1Fragment.start() is called on the first
                        // page's fragment.
                        home1Fragment.start()


                    }
                }

                override fun onError(meg: String) {
                    Logger.d("test", "添加台本夹 meg:$meg")

                }
            })
    }


    /**
     * loginLimit is the statusNum of the first channel returned by requestChannel; this request
     * sends only the token.
     */
    private fun requestUserDetail(loginLimit: Int) {

        val jsonObjectDirectory = JSONObject()
        jsonObjectDirectory.put("token", SaveUtil.getToken())
        Logger.d("test", "用户详情 json:$jsonObjectDirectory")
        val json: String = jsonObjectDirectory.toString()
        val url: String = ApiConfig.requestUserDetail

        OkHttpUtils.getInstance().postJson(url,
            json, object : OkHttpUtils.HttpCallBack() {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "用户详情 data:$data")


                    val userDetailBean = Gson().fromJson(data.toString(),
                        UserDetailBean::class.java)
                    val user = userDetailBean.data
                    // A non-null member_time ends processing here, so only users without it can be
                    // redirected.
                    if (user?.member_time == null) {
                        if (user != null) {
                            // Example: loginLimit 3 with login_num 2 and is_tourist "0" opens
                            // VipActivity with extra "login"; login_num 4, or is_tourist "1", does
                            // nothing.
                            val loginNum = user.login_num
                            // Non-members within the login limit are sent to the VIP page
                            if (loginNum.toInt() <= loginLimit && user.is_tourist != "1") {
                                val intent = Intent(
                                    this@HomeActivity,
                                    VipActivity::class.java
                                )
                                intent.putExtra("login", "login")
                                startActivity(intent)
                            }
                        }
                    }

                }

                override fun onError(meg: String) {
                }
            })
    }

    /**
     * First step of the start-up chain: only when the first channel entry has status 1 does it go
     * on to requestUserDetail.
     */
    private fun requestChannel() {

        val jsonObjectDirectory = JSONObject()
        jsonObjectDirectory.put("token", SaveUtil.getToken())
        // The body carries the token, a fixed app_id of 18 and the build flavor from
        // APKVersionCodeUtils as "code".
        jsonObjectDirectory.put("app_id", 18)
        jsonObjectDirectory.put("code", APKVersionCodeUtils.getFlavor())
        Logger.d("test", "判断会员+++++ json:$jsonObjectDirectory")
        val json: String = jsonObjectDirectory.toString()
        val url: String = ApiConfig.requestChannel

        OkHttpUtils.getInstance().postJson(url,
            json, object : OkHttpUtils.HttpCallBack() {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "判断会员+++++ data:$data")

                    val channelBean = Gson().fromJson(data.toString(),
                        ChannelBean::class.java)
                    val channels = channelBean.data
                    // A null or empty channel list ends the chain with no redirect; entries after
                    // index 0 are never examined.
                    if (!channels.isNullOrEmpty()) {
                        val status = channels[0].status
                        if (status != 1) {
                            return
                        }
                        // The first channel's statusNum becomes the login-count limit that
                        // requestUserDetail compares login_num against.
                        requestUserDetail(channels[0].statusNum)

                    }
                }

                override fun onError(meg: String) {
                }
            })
    }


    /**
     * Builds the title list and fragment list in matching order, then links the radio group and
     * pager so that either one can drive the other.
     */
    override fun initView() {
        //标题List
        titleList = ArrayList()
        // Titles are added in page order: home, drafts ("草稿箱"), mine ("我的").
        titleList.add("")
        titleList.add("草稿箱")
        titleList.add("我的")

        fragments = ArrayList()
        fragments.add(home1Fragment)
        fragments.add(home2Fragment)
        fragments.add(home4Fragment)
        mTabRadioGroup = findViewById(R.id.tabs_rg)
        viewPager = findViewById(R.id.vp2_fragment)
        mTabRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener)
        viewPager.adapter = MainPagerAdapter()
        // A limit of 3 with three pages keeps every fragment attached, matching the empty
        // destroyItem in MainPagerAdapter.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onPageSelected(position: Int) {
                // A swipe updates the title and checks the matching radio button, which fires
                // mOnCheckedChangeListener; that sets the pager to the index it is already on and
                // restyles the toolbar.
                pos = position
                findViewById<TextView>(R.id.toolbar_title).text = titleList[pos]

                (mTabRadioGroup.getChildAt(position) as RadioButton).isChecked = true
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
            }
        })
    }

    private val mPageChangeListener: OnPageChangeListener = object : OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onPageSelected(position: Int) {
            pos = position
            findViewById<TextView>(R.id.toolbar_title).text = titleList[pos]

            (mTabRadioGroup.getChildAt(position) as RadioButton).isChecked = true
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int,
        ) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewPager.removeOnPageChangeListener(mPageChangeListener)
    }

    /**
     * Maps the checked button id to its child index, moves the pager there, and sets toolbar
     * visibility and colour for that index.
     */
    private val mOnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { group, checkedId ->
        val childCount = group.childCount
        if (childCount > 0)
            // Child order in tabs_rg must match the page order, since index i is used directly as
            // the pager position.
            for (i in 0 until childCount) {
                if (group.getChildAt(i).id == checkedId) {
                    viewPager.currentItem = i
                    // Page 0 shows the toolbar without a title on head_color, page 1 shows it with
                    // a title on bg_color, and page 2 hides the toolbar.
                    when (i) {
                        0 -> {
                            findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.toolbar_title).visibility = View.GONE
                            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.head_color))
                        }
                        1 -> {
                            findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.toolbar_title).visibility = View.VISIBLE

                            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.bg_color))

                        }
                        2 -> {
                            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

                        }
                    }


                    // Leaves the lambda once the match is handled; an id matching no child changes
                    // nothing.
                    return@OnCheckedChangeListener
                }
            }
    }


    /**
     * Serves the three fragment instances held by the activity, so each page always gets the same
     * object.
     */
    inner class MainPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            // Positions 0, 1 and 2 map to the three fields; any other position falls back to
            // home1Fragment.
            return when (position) {
                0 -> home1Fragment
                1 -> home2Fragment
                2 -> home4Fragment
                else -> home1Fragment
            }
        }

        // Pages are kept alive; nothing is destroyed
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        }
    }

    /**
     * Every result, whatever its request code, is also passed to home1Fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        home1Fragment.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val REQ_CODE_INIT_API_KEY = 666
    }
}
