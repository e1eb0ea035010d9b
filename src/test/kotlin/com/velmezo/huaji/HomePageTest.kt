/*
 * Robolectric tests of the home page reached from the launcher. They cover the banner's items and
 * what each opens, the video picker's permission request, its three-item limit and hand-off to the
 * clipper, and the one-second rule for the first clip. They also cover the countdown picker and
 * the script folder and recognition buttons. Test videos are tiny MP4 files written to the shared
 * Movies folder for the picker to find.
 */
package com.velmezo.huaji

import android.Manifest.permission.*
import android.app.Activity
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import com.velmezo.huaji.bean.InvitationActivity
import com.velmezo.huaji.carw.GlideImageLoader
import com.velmezo.huaji.carw.PhotoPickActivity
import com.velmezo.huaji.carw.myPhotoPickConfig
import com.velmezo.huaji.ui.activity.*
import com.youth.banner.Banner
import com.youth.banner.holder.BannerImageHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer

/** The home page's banner and buttons, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class HomePageTest : AppTest() {
    private val png get() = StubBackend.base + "files/banner1.png"

    /** Signed in, on a channel that skips the VIP redirect: the home page with no screen opened. */
    private fun home(): Activity {
        signIn()
        StubBackend.setChannel(0, 3)
        return launch()
    }

    private fun opened(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    private fun banner(home: Activity) = home.findViewById<Banner<Any, *>>(R.id.banner)
    private fun items(b: Banner<Any, *>) = (0 until b.realCount).map { b.adapter.getData(it) }

    /** Holds the banner (which stops its auto loop, as a finger does), swipes it to [pos] and taps the page it shows. */
    private fun tap(b: Banner<Any, *>, pos: Int): BannerImageHolder {
        // With more than one item, item pos sits at pager position pos + 1. For example, the third
        // of three items is position 3. With a single item it sits at pos.
        b.stop().setCurrentItem(pos + if (b.realCount > 1) 1 else 0, false)
        settle(300)
        // ViewPager2's first child is its RecyclerView, whose first child is taken as the page on
        // screen.
        val page = (b.viewPager2.getChildAt(0) as RecyclerView).getChildAt(0)
        page.performClick()
        return (b.viewPager2.getChildAt(0) as RecyclerView).getChildViewHolder(page) as BannerImageHolder
    }

    private val movies get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).apply { mkdirs() }

    /** A minimal MP4 lasting [ms] in the shared Movies folder, [age] s old (the picker shows the newest first). */
    private fun video(name: String, ms: Int, age: Int = 0) = File(movies, name).apply {
        // 132 bytes: a 16-byte ftyp box, then a 116-byte moov box. The moov holds a 108-byte mvhd
        // whose timescale is 1000, so the duration field ms reads as milliseconds. The rest of the
        // mvhd stays zero.
        writeBytes(ByteBuffer.allocate(132).putInt(16).put("ftypisom".toByteArray()).putInt(0).putInt(116).put("moov".toByteArray())
            .putInt(108).put("mvhd".toByteArray()).putLong(0).putInt(0).putInt(1000).putInt(ms).array())
        // A larger age gives an older timestamp, so v1 with age 1 is the newest and sits in cell
        // 0.
        setLastModified(System.currentTimeMillis() - age * 1000L)
    }

    /** Taps [button] on the home page, opens the picker it starts and taps the cells [cells]. */
    private fun picker(home: Activity, button: Int, vararg cells: Int): Activity {
        home.findViewById<View>(button).performClick()
        val pick = open(shadowOf(home).nextStartedActivity)
        val rv = pick.findViewById<RecyclerView>(R.id.rvPhotos)
        cells.forEach { rv.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        settle(100)
        return pick
    }

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)

    @Test
    fun bannerShowsGuideInviteAndBackendImagesAndOpensTheirPages() {
        val home = home()
        val b = banner(home)
        assertEquals(listOf(R.drawable.img_guidance, R.drawable.img_banner_inviation, png), items(b))
        assertNotNull(tap(b, 2).imageView.drawable)
        assertNull(opened(home))
        tap(b, 0)
        assertEquals(GuidanceActivity::class.java.name, opened(home))
        tap(b, 1)
        val invite = open(shadowOf(home).nextStartedActivity)
        assertTrue(invite is InvitationActivity)
        invite.findViewById<View>(R.id.tvRule).performClick()
        assertEquals(VipExchangeCodeActivity::class.java.name, opened(invite))
    }

    @Test
    fun bannerWithoutInviteOrBackendKeepsGuideFirst() {
        StubBackend.setBannerInvite(0)
        var home = home()
        assertEquals(listOf(R.drawable.img_guidance, png), items(banner(home)))
        tap(banner(home), 1)
        assertNull(opened(home))
        StubBackend.stop()
        home = launch()
        assertEquals(listOf(R.drawable.img_guidance), items(banner(home)))
        tap(banner(home), 0)
        assertEquals(GuidanceActivity::class.java.name, opened(home))
        // accept returns once the new page connects. The page is destroyed while that request is
        // unanswered, and the socket then closes. The settle lets the late outcome arrive with no
        // page left.
        ServerSocket(8765).use { slow -> // the answers come after the page is gone
            val page = Robolectric.buildActivity(HomeActivity::class.java).setup()
            slow.accept().use { page.destroy() }
        }
        settle()
    }

    @Test
    fun videoPickerAsksPermissionsThenHandsUpToThreeVideosToTheClipper() {
        val home = home()
        // Without grants, the first tap only requests the three permissions, in this order, and
        // opens nothing.
        home.findViewById<View>(R.id.bt_video).performClick()
        assertEquals(listOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        assertNull(opened(home))
        grant()
        for (i in 1..4) video("v$i.mp4", 2000, i)
        // Tapping all four cells keeps three and shows the limit toast for the fourth.
        val pick = picker(home, R.id.bt_video, 0, 1, 2, 3)
        assertTrue(pick is PhotoPickActivity)
        assertEquals("最多选择3个", ShadowToast.getTextOfLatestToast())
        val grid = pick.findViewById<RecyclerView>(R.id.rvPhotos)
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(myPhotoPickConfig.GRID_SPAN_COUNT, (grid.layoutManager as GridLayoutManager).spanCount)
        assertTrue(myPhotoPickConfig.config!!.loader is GlideImageLoader)
        pick.findViewById<View>(R.id.tvConfirm).performClick()
        assertTrue(pick.isFinishing)
        val clip = open(shadowOf(home).nextStartedActivity)
        assertTrue(clip is VideoClipActivity)
        // The clipper gets the first three picks in tap order, one file name per line.
        assertEquals("v1.mp4\nv2.mp4\nv3.mp4", clip.findViewById<TextView>(R.id.tvPaths).text.toString())
    }

    @Test
    fun clipperNeedsTheFirstPickToLastASecond() {
        grant()
        val home = home()
        // Selects every given file and confirms. It then expects either the target screen with no
        // toast, or no screen with the reselect toast. The files are deleted afterwards, so the
        // next picker sees only its own.
        fun pick(target: String?, vararg files: File) {
            ShadowToast.reset()
            picker(home, R.id.bt_video, *files.indices.toList().toIntArray()).findViewById<View>(R.id.tvConfirm).performClick()
            settle(100)
            assertEquals(target, opened(home))
            assertEquals(if (target == null) "请重新选择素材" else null, ShadowToast.getTextOfLatestToast())
            files.forEach { it.delete() }
        }
        // a.mp4 is newest and is picked first. Its 999 ms fails even though b.mp4 lasts 5000 ms.
        pick(null, video("a.mp4", 999, 1), video("b.mp4", 5000, 2)) // only the first pick counts
        pick(null, File(movies, "c.mp4").apply { writeBytes(ByteArray(0)) }) // a file with no readable duration
        // Exactly 1000 ms passes, so one second is allowed.
        pick(VideoClipActivity::class.java.name, video("d.mp4", 1000))
    }

    @Test
    fun countdownPickerHandsATapOverWithoutConfirmAndOpensNothing() {
        grant()
        video("v.mp4", 2000)
        val home = home()
        val pick = picker(home, R.id.lvCountdown, 0)
        assertTrue(pick is PhotoPickActivity)
        // In countdown mode, confirm is hidden and one tap closes the picker.
        assertEquals(View.GONE, pick.findViewById<View>(R.id.tvConfirm).visibility)
        assertEquals(1, pick.findViewById<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)
        assertTrue(pick.isFinishing) // the tapped pick went to the callback, which only logs it
        assertNull(opened(home))
    }

    @Test
    fun scriptFolderAndRecognitionButtonsOpenTheirScreens() {
        val home = home()
        home.findViewById<View>(R.id.bt_suspension).performClick()
        assertEquals("台本夹", title(open(shadowOf(home).nextStartedActivity)))
        home.findViewById<View>(R.id.lv_distinguish).performClick()
        assertEquals("语音识别", title(open(shadowOf(home).nextStartedActivity)))
    }
}
