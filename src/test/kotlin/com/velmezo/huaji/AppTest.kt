/*
 * Base for the Robolectric tests. Every test gets a fresh stub backend, started before the test
 * and stopped after it. launch and open build activities through their full lifecycle and then
 * settle, so backend answers have reached the screen. signIn stores a token from the stub the way
 * the app keeps one. texts and title read what a user sees.
 */
package com.velmezo.huaji

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.StubBackend
import com.velmezo.huaji.utils.SaveUtil
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up: a fresh stub backend, the app started as its launcher starts it, and what a user sees. */
abstract class AppTest {
    @Before
    fun startBackend() {
        StubBackend.start()
    }

    @After
    fun stopBackend() {
        StubBackend.stop()
    }

    /** Runs the main looper for [ms] of real time, so the backend's answers arrive, or until [done] holds. */
    fun settle(ms: Long = 1500, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !done()) {
            // Advances the shadow main looper by 50 ms of fake time and also sleeps 50 ms of real
            // time, because OkHttp answers come from real threads and only then post to the
            // looper. The default 1500 ms gives about 30 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** Signs a number in on the backend and keeps its token, as LoginActivity does. */
    fun signIn(mobile: String = "13800000000"): String {
        val body = RequestBody.create(MediaType.parse("application/json"), JSONObject().put("mobile", mobile).toString())
        val answer = OkHttpClient().newCall(Request.Builder().url(StubBackend.base + "login").post(body).build()).execute()
        // Throws unless the answer is JSON with a data object holding a token.
        val token = JSONObject(answer.body()!!.string()).getJSONObject("data").getString("token")
        SaveUtil.token = token
        return token
    }

    /** The launcher activity of the manifest, started with the app's own Application. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity {
        // The activity class is loaded from the intent's component name, so the intent must be
        // explicit.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** The visible texts of a screen, its toolbar title first. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // isShown is false when the view or any ancestor is hidden, so a hidden subtree is
            // skipped whole.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun title(activity: Activity): String? = activity.findViewById<TextView>(R.id.toolbar_title)?.text?.toString()
}
