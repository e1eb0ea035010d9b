/*
 * A Robolectric run that starts the app from its launcher intent. For each screen it prints the
 * class name, toolbar title, visible texts and latest toast. It then follows the first screen the
 * launcher activity started, if there is one.
 */
import android.app.Activity
import com.velmezo.huaji.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** `mvn -q -Pstart test`: starts the app from its launcher against the stub backend and prints what the user sees. */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}  title: ${title(activity)}")
        texts(activity).forEach { println("   $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
    }

    @Test
    fun start() {
        val home = launch()
        show(home)
        // nextStartedActivity gives null when nothing was started, and then only the home screen
        // is printed.
        shadowOf(home).nextStartedActivity?.let { show(open(it)) }
    }
}
