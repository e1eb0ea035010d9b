/*
 * Exercises the home screen's recording overlay under Robolectric: opening the floating panel once
 * overlay drawing is allowed, the permission and screen-capture consent flow, the countdown and
 * ongoing notification, and stopping by button, notification action or screen-off. It also covers
 * file naming by orientation and quality, the upload to StubBackend and its listing as a draft,
 * and the doodle board. Helpers share state: openPanel sets home and panel, and session is filled
 * when the app starts the fake projection. Every overlay is found through the shadow window
 * manager. Work that the app posts runs through idle or settle before each assertion.
 */
package com.velmezo.huaji

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import com.velmezo.huaji.services.UploadService
import com.velmezo.huaji.ui.activity.HomeActivity
import com.velmezo.huaji.ui.view.MiddleDoodleView
import com.velmezo.huaji.utils.SaveUtil
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordingTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var home: Activity
    private lateinit var panel: View
    private val perms = arrayOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
    /**
     * Every view added to the window manager, read fresh on each access; overlay windows show up
     * here next to the activity's own window.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * First window whose tree holds the id; throws NoSuchElementException when no window has it.
     */
    private fun overlay(id: Int) = windows.first { it.findViewById<View>(id) != null }
    /**
     * Depth-first in child order, so the list follows layout order; a ViewGroup adds only its
     * children's texts.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    /**
     * isShown is false when any ancestor is hidden, so a tool inside a hidden panel counts as
     * hidden; throws if root lacks the id.
     */
    private fun shows(id: Int, root: View = panel) = root.findViewById<View>(id).isShown
    /**
     * Moves the main looper's clock on by s seconds and runs what falls due; with s = 0 it runs
     * only what is already due.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Runs the posted work of the click before returning, so callers can assert straight away.
     */
    private fun tap(id: Int, root: View = panel) = root.findViewById<View>(id).performClick().also { idle() }

    /** A member (no VIP page) on home, overlay allowed, panel open. */
    private fun openPanel() {
        StubBackend.grantMember(signIn())
        home = launch()
        // Set before the tap so the click builds and shows the panel instead of opening the system
        // settings page.
        ShadowSettings.setCanDrawOverlays(true)
        home.findViewById<View>(R.id.bt_recording).performClick()
        panel = overlay(R.id.clickView)
    }

    /** The system's side of the capture session, which it ends with onStop(). */
    private var session: IMediaProjectionCallback? = null

    /** The system's consent: the projection token its dialog hands back. */
    private fun consent(ask: Intent) {
        // queryLocalInterface hands back a local IMediaProjection proxy, so the projection built
        // from the result talks to this object in-process and never goes through transact.
        val binder = object : Binder() {
            override fun queryLocalInterface(d: String) = Proxy.newProxyInstance(
                javaClass.classLoader, arrayOf(IMediaProjection::class.java)
            ) { _, m, a ->
                if (m.name == "start") session = a[0] as IMediaProjectionCallback
                // Boolean methods get true, int methods get 0 and everything else gets null, which
                // is enough for void calls.
                mapOf(java.lang.Boolean.TYPE to true, Integer.TYPE to 0)[m.returnType]
            } as IInterface
        }
        // The binder goes under the key MediaProjectionManager defines for the consent result, so
        // the app can rebuild a projection from it.
        val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
        // Answers the very intent the app started, so its result handler sees the request code it
        // expects.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, data)
    }

    /** Start tapped with permissions; consent given when asked. */
    private fun start() {
        // Granting first sends the tap straight to consent rather than to a permission request.
        shadowOf(app).grantPermissions(*perms)
        tap(R.id.startRecord_small)
        // A second consent is only given when one is asked for; while the app still holds a
        // projection nothing is started, and let is skipped.
        shadowOf(home).nextStartedActivityForResult?.let { consent(it.intent) }
    }

    /**
     * Reads and consumes the next started service, so each call sees the following save; throws if
     * no service started or it has no path.
     */
    private fun saved() = File(shadowOf(app).nextStartedService.getStringExtra("path")!!)

    @Test
    fun panelNeedsOverlayPermissionAndIsBuiltOnce() {
        home = launch()
        home.findViewById<View>(R.id.bt_recording).performClick()
        // Without overlay permission the tap only opens the system page and adds no window.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(home).nextStartedActivity.action)
        assertEquals(1, windows.size)
        ShadowSettings.setCanDrawOverlays(true)
        home.findViewById<View>(R.id.bt_recording).performClick()
        panel = overlay(R.id.clickView)
        // Snapshot of the windows, so the last check can prove that reopening adds or rebuilds
        // nothing.
        val built = windows.toList()
        val tools = { listOf(shows(R.id.video_tool), shows(R.id.video_tool2)) }
        // The panel opens collapsed, with both tool rows hidden, and clickView toggles them.
        assertTrue(panel.isShown && tools() == listOf(false, false))
        tap(R.id.clickView)
        assertEquals(listOf(true, true), tools())
        tap(R.id.clickView)
        assertEquals(listOf(false, false), tools())
        tap(R.id.screenShots_small)
        // screenShots_small hides the panel window but keeps it, so the next tap shows the same
        // window again.
        assertTrue(!panel.isShown)
        home.findViewById<View>(R.id.bt_recording).performClick()
        assertTrue(panel.isShown && windows == built)
    }

    @Test
    fun aClosedHomeTakesItsPanelAlong() {
        ShadowSettings.setCanDrawOverlays(true)
        val first = Robolectric.buildActivity(HomeActivity::class.java).setup()
        first.get().findViewById<View>(R.id.bt_recording).performClick()
        // Lets the panel's posted work finish before the first home is destroyed.
        settle()
        first.destroy()
        launch().findViewById<View>(R.id.bt_recording).performClick()
        // Had the destroyed home's panel stayed, two windows would hold clickView here.
        assertEquals(1, windows.count { it.findViewById<View>(R.id.clickView) != null })
    }

    @Test
    fun recordingIsSavedUploadedAndListedAmongDrafts() {
        openPanel()
        tap(R.id.clickView)
        tap(R.id.startRecord_small)
        // With nothing granted, the first tap requests all three permissions in the order of
        // perms.
        assertEquals(perms.toList(), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        // Consumes the for-result entry the permission request left, so the next read gets the
        // capture-consent intent.
        shadowOf(home).nextStartedActivityForResult
        shadowOf(app).grantPermissions(*perms)
        tap(R.id.startRecord_small)
        val ask = shadowOf(home).nextStartedActivityForResult.intent
        // The request must target the same component as the platform's own screen-capture intent.
        assertEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component, ask.component)
        consent(ask)
        val countdown = overlay(R.id.animLayout)
        // With the default delay the countdown starts at 3, and three seconds on it is gone.
        assertEquals(listOf("3"), texts(countdown))
        idle(3)
        settle(10000) { notes.isNotEmpty() } // the first frame is encoded on the recorder's thread
        assertTrue(!countdown.isShown && shows(R.id.lv_time) && shows(R.id.endRecord_small))
        // Shows the notification's title extra at the moment recording starts.
        assertEquals("正在录屏 00:00", notes[0].extras.getString("android.title"))
        tap(R.id.endRecord_small)
        // Ending removes the notification and brings the start button back.
        assertTrue(notes.isEmpty() && shows(R.id.startRecord_small))
        val intent = shadowOf(app).nextStartedService
        // Runs UploadService on the intent the recorder started, with start id 1, then waits for
        // stopSelf(1), that is, the end of the upload.
        val upload = Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1).get()
        settle(10000) { shadowOf(upload).stopSelfId == 1 }
        val file = File(intent.getStringExtra("path")!!)
        // The name has an 8-digit and a 6-digit stamp and the default size 720x1280.
        assertTrue(file.path.matches(Regex(".*/Movies/Screenshots/Screenshots-\\d{8}-\\d{6}-720x1280\\.mp4")))
        // StubBackend lists only the caller's untrashed drafts of the given type, and uploads
        // default to type 3.
        val json = JSONObject().put("token", SaveUtil.token).put("type", "3").toString()
        // video_list nests the drafts as data[0].list, so the one upload is list[0].
        val list = JSONObject(get(Request.Builder().url(StubBackend.base + "video_list")
            .post(RequestBody.create(MediaType.parse("application/json"), json))).string())
            .getJSONArray("data").getJSONObject(0).getJSONArray("list").getJSONObject(0)
        assertEquals(file.name, list.getString("title"))
        // The served bytes must equal the saved file, which must not be empty.
        assertTrue(file.length() > 0 && get(Request.Builder().url(list.getString("long_link"))).bytes().contentEquals(file.readBytes()))
    }

    /**
     * Runs the call synchronously on the test thread; throws when the response has no body.
     */
    private fun get(r: Request.Builder) = OkHttpClient().newCall(r.build()).execute().body()!!

    @Test
    fun notificationStopAndScreenOffEndRecordingUnlessLockContinue() {
        openPanel()
        // Zero delay makes start() record without a countdown.
        SaveUtil.delayTime = 0
        start()
        settle(10000) { notes.isNotEmpty() }
        // The first action of the ongoing notification stops recording just as the end button
        // does.
        notes[0].actions[0].actionIntent.send()
        settle(300)
        assertTrue(notes.isEmpty() && !shows(R.id.lv_time) && saved().exists())
        tap(R.id.startRecord_small) // the projection is kept: no second consent
        settle(10000) { notes.isNotEmpty() }
        assertTrue(shows(R.id.lv_time) && shadowOf(home).nextStartedActivityForResult == null)
        SaveUtil.lockContinue = true
        // With lockContinue, screen-off keeps recording and starts no upload.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle(300)
        assertTrue(shows(R.id.lv_time) && shadowOf(app).nextStartedService == null)
        SaveUtil.lockContinue = false
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle(300)
        // Without lockContinue, the same broadcast stops recording and saves the file.
        assertTrue(!shows(R.id.lv_time) && saved().exists())
        // Starts again on the kept projection, so the system callback can end a live session.
        tap(R.id.startRecord_small)
        session!!.onStop() // the system ends the capture session: the next start asks for consent again
        settle(300)
        tap(R.id.startRecord_small)
        // After onStop the tap asks for consent again and, with no answer, no notification
        // appears.
        assertTrue(notes.isEmpty() && shadowOf(home).nextStartedActivityForResult != null)
    }

    @Test
    fun sizeFollowsOrientationAndQualityAndDelayPlaysCountdown() {
        openPanel()
        SaveUtil.delayTime = 0
        // Orientation 0 with quality 1 must name the file 360x480; orientation 1 with quality 3
        // must name it 1920x1080.
        for ((o, v, size) in listOf(Triple(0, 1, "360x480"), Triple(1, 3, "1920x1080"))) {
            SaveUtil.orientation = o
            SaveUtil.video = v
            // start() covers both the first start, which asks for consent, and later starts, which
            // reuse the projection.
            start()
            tap(R.id.endRecord_small)
            assertTrue(saved().name.endsWith("-$size.mp4"))
        }
        SaveUtil.delayTime = 2
        // Plain click without idling, so the first countdown frame is read before any looper work
        // runs.
        panel.findViewById<View>(R.id.startRecord_small).performClick()
        assertTrue(texts(overlay(R.id.animLayout)) == listOf("2") && !shows(R.id.lv_time))
        // After two seconds the countdown ends and the timer shows.
        idle(2)
        assertTrue(shows(R.id.lv_time))
        tap(R.id.endRecord_small)
    }

    private fun draw(board: MiddleDoodleView, vararg p: Float) {
        // p holds x,y pairs: DOWN at the first pair and MOVE at the rest, then UP at the last, so
        // a single pair makes a tap.
        for (i in p.indices step 2) board.dispatchTouchEvent(MotionEvent.obtain(0, 0, if (i == 0) 0 else 2, p[i], p[i + 1], 0))
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, 1, p[p.size - 2], p[p.size - 1], 0))
    }

    @Test
    fun doodlePenPaletteEraserAndClose() {
        openPanel()
        tap(R.id.clickView)
        tap(R.id.pant_small)
        val over = overlay(R.id.middleContainer)
        val board = over.findViewById<ViewGroup>(R.id.middleContainer).getChildAt(0) as MiddleDoodleView
        assertTrue(over.isShown && panel.findViewById<View>(R.id.pant_small).isSelected)
        // Drawn before any pick, so this first stroke takes the board's default colour.
        draw(board, 10f, 10f, 300f, 10f)
        tap(R.id.v2_color, over)
        val palette = over.findViewById<RecyclerView>(R.id.rvColor)
        // Picks each of the nine palette entries and draws a horizontal line for it, y = 40 + 30i,
        // from 40 for i = 0 to 280 for i = 8.
        for (i in 0..8) {
            palette.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            draw(board, 10f, 40f + 30 * i, 300f, 40f + 30 * i)
        }
        // Ten colours: the default stroke first, then the nine picks in palette order.
        val colours = "#000000 #000000 #FBFBFB #FF6D00 #FF0000 #FFFF00 #99FF00 #00A2FF #6500FF #FF0090".split(" ").map(Color::parseColor)
        assertEquals(colours, board.strokes.map { it.color })
        tap(R.id.v2_clear, over)
        draw(board, 150f, 12f) // crosses stroke 1 between its points
        // The eraser removes only the first stroke, and choosing it hides the palette.
        assertTrue(!palette.isShown && board.strokes.map { it.color } == colours.drop(1))
        tap(R.id.v2_paint, over)
        draw(board, 10f, 400f, 300f, 400f)
        // Back on the pen, one new stroke joins the nine that are left, giving ten.
        assertEquals(10, board.strokes.size)
        tap(R.id.v2_cancel, over)
        // Cancel closes the board and clears the selection of the pen button.
        assertTrue(!over.isShown && !panel.findViewById<View>(R.id.pant_small).isSelected)
    }
}
