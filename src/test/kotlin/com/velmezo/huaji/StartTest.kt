/*
 * With no token, launching shows home with its three tabs and immediately starts LoginActivity.
 */
package com.velmezo.huaji

import com.velmezo.huaji.ui.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun launcherShowsHomeAndOpensSignInWithoutToken() {
        val home = launch()
        assertTrue(texts(home).containsAll(listOf("首页", "草稿箱", "我的")))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
