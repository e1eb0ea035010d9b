/*
 * Robolectric tests of the drafts tab. They cover listing the backend's drafts, reloading on pull,
 * push and resume, and playing a draft. They also cover the row menu's rename, save, delete and
 * cancel, with save gated on membership. Each test signs in on a channel without the VIP redirect,
 * seeds drafts on StubBackend and opens the second tab of home.
 */
package com.velmezo.huaji

import android.app.Activity
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.velmezo.huaji.ui.activity.VipActivity
import com.velmezo.huaji.ui.activity.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class DraftsTest : AppTest() {
    private lateinit var token: String

    /** Signed in (no VIP redirect), the given drafts on the backend. */
    private fun user(member: Boolean, vararg titles: String) {
        token = signIn()
        StubBackend.setChannel(0, 3)
        if (member) StubBackend.grantMember(token)
        // Each draft's content is its title's bytes, so a saved file can be checked against the
        // title it was added with.
        titles.forEach { StubBackend.addDraft(token, it, it.toByteArray()) }
    }

    /** The 草稿箱 tab of a started HomeActivity. */
    private fun drafts(home: Activity = launch()) = home.also {
        it.findViewById<RadioGroup>(R.id.tabs_rg).getChildAt(1).performClick()
        settle(300)
    }

    private fun list(home: Activity) = home.findViewById<RecyclerView>(R.id.recyList)
    private val popup get() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    private fun menu(home: Activity, row: Int, item: Int) {
        list(home).getChildAt(row).findViewById<View>(R.id.ivMore).performClick()
        popup.contentView.findViewById<View>(item).performClick()
    }

    /** A pull (down) or push (up) on the refresh layout; the indicator it starts must end. */
    private fun drag(v: SmartRefreshLayout, dy: Float) {
        // A down at the centre, then ten moves of dy/10 each 20 ms apart, then an up. For example,
        // dy 400 drags 400 px down over 200 ms. Checking for state None after the settle shows the
        // started refresh or load has ended.
        val t = SystemClock.uptimeMillis()
        val (x, y) = v.width / 2f to v.height / 2f
        fun send(a: Int, i: Int) = v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, a, x, y + dy * i / 10, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, 10)
        settle()
        assertEquals(RefreshState.None, v.state)
    }

    @Test
    fun draftsTabListsTheBackendsDraftsAndReloads() {
        user(false)
        // A draft added with the extra "1" argument must never be listed, as the last assertion
        // checks.
        StubBackend.addDraft(token, "其他", byteArrayOf(1), "1")
        val launcher = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName) }
        // Built here instead of through launch() so the controller is kept for the pause and
        // resume below.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, launcher).setup()
        val home = drafts(controller.get().also { settle() })
        val refresh = home.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // The list starts hidden while no listed draft exists. A pull then loads 草稿一 and shows the
        // list.
        assertEquals(View.GONE, list(home).visibility)
        StubBackend.addDraft(token, "草稿一", byteArrayOf(1))
        drag(refresh, 400f)
        assertEquals(View.VISIBLE, list(home).visibility)
        assertTrue(texts(home).contains("草稿一"))
        StubBackend.addDraft(token, "草稿二", byteArrayOf(1))
        // A push up also fetches the draft added after the pull.
        drag(refresh, -400f)
        assertTrue(texts(home).contains("草稿二"))
        StubBackend.addDraft(token, "草稿三", byteArrayOf(1))
        // A resume alone refreshes the list, with no gesture.
        controller.pause().resume()
        settle()
        assertTrue(texts(home).containsAll(listOf("草稿一", "草稿二", "草稿三")))
        assertFalse(texts(home).contains("其他"))
    }

    @Test
    fun tappingADraftPlaysItsLongLink() {
        user(false, "草稿一")
        val home = drafts()
        list(home).getChildAt(0).performClick()
        val video = shadowOf(open(shadowOf(home).nextStartedActivity).findViewById<VideoView>(R.id.videoView))
        // The player gets the stub's files/1.mp4 link on the backend base and has been started.
        assertEquals(StubBackend.base + "files/1.mp4", video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun draftMenuRenamesSavesDeletesAndCancels() {
        user(true, "草稿一", "草稿二")
        val home = drafts()
        // The window dims to alpha 0.5 while a row menu is open and returns to 1 when the menu
        // closes, whether by an item or by cancel.
        fun alpha() = home.window.attributes.alpha
        menu(home, 0, R.id.tvRename)
        assertEquals(1f, alpha())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etContent).setText(" 新名字 ")
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        settle()
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast())
        // Row 0 is the draft keyed 1, which now has the trimmed name.
        assertEquals("新名字", StubBackend.drafts[1]!!.title)
        assertTrue(texts(home).contains("新名字"))

        menu(home, 0, R.id.tvSave)
        settle()
        assertEquals("下载成功", ShadowToast.getTextOfLatestToast())
        // Exactly one file lands in the public Tools folder. Its name starts with the new title,
        // and it holds the draft's original bytes.
        val saved = Environment.getExternalStoragePublicDirectory("Tools").listFiles()!!.single()
        assertTrue(saved.name.startsWith("新名字"))
        assertArrayEquals("草稿一".toByteArray(), saved.readBytes())

        list(home).getChildAt(1).findViewById<View>(R.id.ivMore).performClick()
        assertTrue(popup.isShowing)
        assertEquals(0.5f, alpha())
        popup.contentView.findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(popup.isShowing)
        assertEquals(1f, alpha())

        menu(home, 1, R.id.tvDelete)
        settle()
        // Deleting row 1 leaves only draft 1 on the backend and removes its title from the screen.
        assertEquals(listOf(1), StubBackend.drafts.keys.toList())
        assertFalse(texts(home).contains("草稿二"))
    }

    @Test
    fun saveAsksANonMemberToJoinAndReportsAFailedDownload() {
        user(false, "草稿一")
        val home = drafts()
        menu(home, 0, R.id.tvSave)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOpen).performClick()
        assertEquals(VipActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        StubBackend.grantMember(token)
        // With the stub's files emptied the download fails. The new drafts screen already sees the
        // granted membership.
        StubBackend.files.clear()
        val again = drafts()
        menu(again, 0, R.id.tvSave)
        settle()
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }
}
