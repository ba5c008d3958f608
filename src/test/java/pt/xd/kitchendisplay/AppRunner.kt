package pt.xd.kitchendisplay

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.xd.xdmapi.Dialog_SmartConnect

/**
 * Not a test: starts the app under Robolectric like a program (README, "Start the app").
 *   mvn -q -B -Prun test -Drun.seconds=60 [-Dpair.code=1234]
 * Launches StartActivity with Wi-Fi on loopback and the SyncService at hand for its bind. With a
 * pairing code it does what the user does: taps the button, types the code and connects. It keeps
 * the main looper running in real time for run.seconds and prints what the screen shows each time
 * it changes (the start screen's texts and each visible order card) and each toast.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "30").toLong()
        val code = System.getProperty("pair.code", "")
        LoopbackHost.wifiOnLoopback()
        val service = LoopbackHost.syncService()
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        val activity = controller.get()
        println("[app] StartActivity started; running for $seconds s")

        if (code.isNotEmpty()) {
            activity.findViewById<View>(R.id.fab).performClick()
            val intent = shadowOf(activity).nextStartedActivityForResult.intent
            val dialog = Robolectric.buildActivity(Dialog_SmartConnect::class.java, intent).setup().get()
            dialog.codeText.setText(code)
            dialog.dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            println("[app] smart connect: code $code sent")
            runFor(activity, 10) { dialog.isFinishing }
            shadowOf(activity).receiveResult(intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        }

        runFor(activity, seconds) { false }
        controller.pause().stop().destroy()
        service.destroy()
    }

    // Runs the main looper with real time and prints the screen when it changes
    private fun runFor(activity: StartActivity, seconds: Long, until: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (System.nanoTime() < end && !until()) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val toast = ShadowToast.getTextOfLatestToast()
            if (toast != null && toast != lastToast) println("[app] toast: $toast")
            lastToast = toast
            val screen = StringBuilder()
            dump(activity.window.decorView, screen)
            if (screen.toString() != lastScreen) print("[app] screen:\n$screen")
            lastScreen = screen.toString()
        }
    }

    private var lastToast: String? = null
    private var lastScreen = ""

    private fun dump(v: View, out: StringBuilder, depth: Int = 1) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) {
            val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            out.append("  ".repeat(depth)).append(if (id != null) "$id: " else "").append(v.text).append('\n')
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), out, depth + 1)
    }
}
