/*
 * Checks the screens reached from the settings entry on home: the entries that open editing,
 * customer service and terms, renaming through StubBackend, the dial, copy and home actions of
 * customer service, the web page each page screen loads for the app label, and a banner fragment
 * that feeds a test fragment. tap clicks, runs the main looper and returns the activity that was
 * started; tests hand it to open() to reach the next screen. State lives in StubBackend and in
 * Robolectric shadows, so each check reads it back after the looper has run.
 */
package com.velmezo.huaji

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import com.velmezo.huaji.test.BannerFragment
import com.velmezo.huaji.test.TestFragment
import com.velmezo.huaji.ui.activity.*
import com.youth.banner.Banner
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private val page = "https://backstage.example/static/"

    /** Taps [id] and returns what it started, if anything. */
    private fun tap(a: Activity, id: Int): Intent? {
        a.findViewById<View>(id).performClick()
        // Click handlers may post work, so the looper runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(a).nextStartedActivity
    }

    private fun settings(): Activity {
        // A home without sign-in starts no settings entry.
        signIn()
        // The !! fails the test when set_up starts nothing.
        return open(tap(launch(), R.id.set_up)!!)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The last URL loaded into the screen's WebView, read from its shadow.
     */
    private fun url(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun settingsEntriesOpenTheirScreens() {
        val info = settings()
        assertEquals("设置", title(info))
        for ((id, c) in listOf(R.id.tvEditName to EditNameActivity::class, R.id.tvService to CustomerServiceActivity::class,
                R.id.tvClause to ClauseActivity::class))
            // Each entry must start exactly its own activity class.
            assertEquals(c.java.name, tap(info, id)!!.component!!.className)
    }

    @Test
    fun editNamePrefillsAndSavesTheName() {
        val edit = open(tap(settings(), R.id.tvEditName)!!)
        val name = edit.findViewById<EditText>(R.id.evName)
        // StubBackend names a new user "用户" followed by the mobile, so the signed-in mobile is the
        // one shown.
        assertEquals("用户13800000000", name.text.toString())
        name.setText("小花")
        tap(edit, R.id.tvConfirm)
        settle()
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertTrue(edit.isFinishing)
        // The backend kept the new name, so the edit reached user_edit.
        assertEquals("小花", StubBackend.users.values.first().name)
    }

    @Test
    fun emptyNameSendsNothingAndBackCloses() {
        signIn()
        val edit = open(Intent(RuntimeEnvironment.getApplication(), EditNameActivity::class.java))
        edit.findViewById<EditText>(R.id.evName).setText("")
        tap(edit, R.id.tvConfirm)
        settle()
        assertEquals("用户13800000000", StubBackend.users.values.first().name)
        // An empty name shows no toast and leaves the name unchanged.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
        tap(edit, R.id.toolbar_back)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun customerServiceDialsCopiesAndGoesHome() {
        val cs = open(tap(settings(), R.id.tvService)!!)
        assertEquals("联系客服", title(cs))
        // The two lines show the mobile and email the service endpoint returns.
        assertEquals(StubBackend.serviceMobile, text(cs, R.id.tvContent))
        assertEquals(StubBackend.serviceEmail, text(cs, R.id.tvContent1))
        val dial = tap(cs, R.id.ivCopy)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + StubBackend.serviceMobile, dial.dataString)
        tap(cs, R.id.ivCopy1)
        val clip = (cs.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(StubBackend.serviceEmail, clip.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        val home = tap(cs, R.id.toolbar_left_image_back)!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Going home clears the stack above the existing home.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        StubBackend.serviceMobile = null // no contact listed: nothing to dial
        // Reopened with the same intent, the service now lists nothing, so the dial icon starts
        // nothing.
        assertNull(tap(open(cs.intent), R.id.ivCopy))
    }

    @Test
    fun pagesOpenWithTitleAndPageOfTheAppName() {
        signIn()
        val home = launch()
        val vip = open(shadowOf(home).nextStartedActivity) // a new non-member is sent to VipActivity
        val clause = open(tap(open(tap(home, R.id.set_up)!!), R.id.tvClause)!!)
        val agreement = open(tap(vip, R.id.tvAgreement)!!)
        val banner = home.findViewById<Banner<*, *>>(R.id.banner)
        fun tapBanner(position: Int): Activity {
            banner.stop() // as a finger on it does: no auto-scroll under the tap
            // The pager item for banner position n sits at index n + 1, without animation, so the
            // tap lands on the intended page.
            banner.setCurrentItem(position + 1, false)
            settle(300)
            val pager = banner.viewPager2.getChildAt(0) as RecyclerView
            // Clicks the item the pager shows at the current index; the !! fails if it is not laid
            // out.
            pager.findViewHolderForAdapterPosition(banner.currentItem)!!.itemView.performClick()
            return open(shadowOf(home).nextStartedActivity)
        }
        val guidance = tapBanner(0)
        val rules = open(tap(tapBanner(1), R.id.tvRule)!!)
        assertEquals(listOf("用户协议", "会员协议", "邀请码使用规则", "新手指引"), listOf(clause, agreement, rules, guidance).map { title(it) })
        // Each page screen loads its own page under the same base path.
        assertEquals(listOf(page + "18/pmi221122837.html", page + "18/pbapp221122859.html", page + "87/pbapp121111790.html"),
            listOf(clause, agreement, rules).map { url(it) })
    }

    @Test
    fun pageChoiceFollowsTheAppLabel() {
        val app = RuntimeEnvironment.getApplication()
        // Another app label switches the terms and VIP agreement screens to other pages.
        app.applicationInfo.nonLocalizedLabel = "花季传媒"
        assertEquals(page + "18/phuawei221122811.html", url(open(Intent(app, ClauseActivity::class.java))))
        assertEquals(page + "18/ppp121122843.html", url(open(Intent(app, VipAgreementActivity::class.java))))
    }

    @Test
    fun bannerFragmentTapShowsContentInTestFragment() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Both fragments are added in one synchronous commit, so both views exist before the tap.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, BannerFragment.newInstance())
            .add(android.R.id.content, TestFragment.newInstance()).commitNow()
        tap(host, R.id.tvStart)
        assertEquals("内容", text(host, R.id.tvTest))
    }
}
