/*
 * Robolectric tests of sign-in, the VIP redirect on start, the home tabs and the + button popup,
 * driven by real taps against the stub backend. Each test sets users, channel values and
 * membership on StubBackend, launches home, and reads the started intents, latest dialog, popup
 * and toast. resume stands in for coming back from the VIP page, when home asks the backend about
 * membership again.
 */
package com.velmezo.huaji

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import backend.StubBackend
import com.velmezo.huaji.base.BaseActivity
import com.velmezo.huaji.ui.activity.VipActivity
import com.velmezo.huaji.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

/** Sign-in, membership, tabs and the + button's folder and script entries. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    private val vip = VipActivity::class.java.name

    /** Screens an activity opened since the last call. */
    private fun opened(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component!!.className }.toList()

    /** Taps + and then an entry of its popup. */
    private fun plus(home: Activity, entry: Int) {
        // The + tap must leave a popup showing. The entry is then tapped inside that popup's
        // content view.
        home.findViewById<View>(R.id.tanBenAdd).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(entry).performClick()
    }

    /** Leaves the screen and comes back to it, as from VipActivity. */
    private fun resume(a: Activity) {
        // Pause, resume and settle, so the backend has answered whatever the resume asks before
        // the test goes on.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(a)
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(a)
        settle()
    }

    private fun dialogTap(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun signInKeepsTokenAndNextStartSendsNonMemberToVip() {
        val login = open(shadowOf(launch()).nextStartedActivity)
        login.findViewById<View>(R.id.tvLogin).performClick()
        // An empty phone number only toasts and sends no user to the backend, so a short settle is
        // enough.
        settle(300)
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        assertTrue(StubBackend.users.isEmpty())
        login.findViewById<EditText>(R.id.etPhone).setText("13800000001")
        login.findViewById<View>(R.id.tvLogin).performClick()
        settle()
        assertEquals(StubBackend.users.values.single().token, SaveUtil.token)
        assertTrue(login.isFinishing)
        val home = launch()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(vip, next.component!!.className)
        assertEquals("login", next.getStringExtra("login"))
        assertFalse((home as BaseActivity).isMember())
    }

    @Test
    fun vipRedirectOnlyWithinLoginLimitOfActiveChannelForNonMember() {
        // Trace: login count 2 within a limit of 2 redirects. A guest (tourist "1") does not. A
        // third sign-in exceeds the limit. Channel flag 0 stops the redirect even under a limit of
        // 5. A member is never redirected. No listed channel, or a stale token, leaves the user on
        // home.
        val token = signIn()
        signIn()
        StubBackend.setChannel(1, 2)
        assertEquals(listOf(vip), opened(launch())) // login_num 2 of 2
        StubBackend.users.getValue(token).tourist = "1"
        assertEquals(listOf<String>(), opened(launch())) // a guest
        StubBackend.users.getValue(token).tourist = "0"
        signIn()
        assertEquals(listOf<String>(), opened(launch())) // 3 of 2
        StubBackend.setChannel(0, 5)
        assertEquals(listOf<String>(), opened(launch()))
        StubBackend.setChannel(1, 5)
        StubBackend.grantMember(token)
        val home = launch()
        assertEquals(listOf<String>(), opened(home))
        assertTrue((home as BaseActivity).isMember)
        StubBackend.setChannel(null)
        assertEquals(listOf<String>(), opened(launch())) // no channel listed
        StubBackend.setChannel(1, 5)
        SaveUtil.token = "stale"
        assertEquals(listOf<String>(), opened(launch())) // the user detail answer carries no data
    }

    @Test
    fun tabsAndSwipesSelectPageButtonAndToolbar() {
        // Page i and tab i must agree both ways, and the toolbar follows the page. The order 1, 2,
        // 0, 2, 1, 0 starting from 0 covers all six moves between the three pages, with taps first
        // and then direct pager changes.
        val home = launch()
        val pager = home.findViewById<ViewPager>(R.id.vp2_fragment)
        val tabs = home.findViewById<RadioGroup>(R.id.tabs_rg)
        val bar = home.findViewById<Toolbar>(R.id.toolbar)
        val title = home.findViewById<TextView>(R.id.toolbar_title)
        fun color(c: Int) = ContextCompat.getColor(home, c)
        // The cast needs the toolbar background to be a ColorDrawable whenever the bar is visible.
        fun seen() = listOf(pager.currentItem, tabs.checkedRadioButtonId, when {
            bar.visibility != View.VISIBLE -> "no toolbar"
            title.visibility != View.VISIBLE -> "no title on ${(bar.background as ColorDrawable).color}"
            else -> "${title.text} on ${(bar.background as ColorDrawable).color}"
        })
        val want = listOf(listOf(0, R.id.tab0, "no title on ${color(R.color.head_color)}"),
            listOf(1, R.id.tab1, "草稿箱 on ${color(R.color.bg_color)}"), listOf(2, R.id.tab2, "no toolbar"))
        for (page in listOf(1, 2, 0, 2, 1, 0)) {
            tabs.getChildAt(page).performClick()
            assertEquals(want[page], seen())
        }
        for (page in listOf(1, 2, 0, 2, 1, 0)) {
            pager.currentItem = page
            assertEquals(want[page], seen())
        }
    }

    @Test
    fun plusFolderAsksNonMemberToJoinAndLetsMemberNameOne() {
        // setChannel(0, 3) keeps the start from redirecting. A non-member picking the folder entry
        // gets the VIP dialog. After membership and a resume, the same entry shows the name dialog
        // instead.
        val token = signIn()
        StubBackend.setChannel(0, 3)
        val home = launch()
        plus(home, R.id.lvDeskClips)
        dialogTap(R.id.tvOpen)
        // opened drains every started intent, so this proves the open button started exactly one
        // screen.
        assertEquals(listOf(vip), opened(home))
        // Paid on the VIP page, then back home: the resume asks the backend again.
        StubBackend.grantMember(token)
        resume(home)
        plus(home, R.id.lvDeskClips)
        dialogTap(R.id.tvConfirm)
        settle(300)
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast())
        plus(home, R.id.lvDeskClips)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etContent).setText(" 讲稿 ")
        dialogTap(R.id.tvConfirm)
        settle()
        // One folder, named without the surrounding spaces and tied to this user's token.
        assertEquals(listOf(token to "讲稿"), StubBackend.folders)
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun plusScriptGivesNonMemberThreeAfterFirstPromptAndMemberAlways() {
        val token = signIn()
        StubBackend.setChannel(0, 3)
        // Reports what one tap led to: the opened screen's simple name with the trial counter read
        // after it opened, "VipDialog" when a new latest dialog appeared, or "nothing".
        fun tap(home: Activity): String {
            val before = ShadowDialog.getLatestDialog()
            plus(home, R.id.lvTaibens)
            val next = shadowOf(home).nextStartedActivity ?: return if (ShadowDialog.getLatestDialog() !== before) "VipDialog" else "nothing"
            open(next)
            return next.component!!.className.substringAfterLast('.') + " " + SaveUtil.taiBen
        }
        val home = launch()
        // Trace for a non-member: tap one shows the prompt and taiBen stays 0. Taps two to four
        // open TaiBenActivity and count 1, 2 and 3. After a restart the next tap is refused. Once
        // a member, a tap opens the screen and counts 4.
        val seen = MutableList(4) { tap(home) }
        val again = launch() // the trial outlives a restart
        seen += tap(again)
        StubBackend.grantMember(token)
        resume(again)
        seen += tap(again)
        assertEquals(listOf("VipDialog", "TaiBenActivity 1", "TaiBenActivity 2", "TaiBenActivity 3", "VipDialog",
            "TaiBenActivity 4"), seen)
    }
}
