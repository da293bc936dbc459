package org.tv.zmpa

import android.app.Notification
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The app's start, with Robolectric as its host: MainActivity opened, the settings given as
 * arguments (port=7171 playlist1=http://... best=true) typed into its fields, Start tapped, and
 * the proxy served until standard input closes or the process is interrupted; then Stop tapped.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (setting in System.getProperty("zmpa.settings").split("\n").filter { it.contains('=') }) {
            val (name, value) = setting.split("=", limit = 2)
            when (val view = activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName))) {
                is CheckBox -> view.isChecked = value.toBoolean()
                is EditText -> view.setText(value)
                else -> println("No setting $name")
            }
        }
        val phone = Phone(activity.application)
        val button = activity.findViewById<Button>(R.id.start)
        button.performClick()
        phone.deliver()
        println(ShadowToast.getTextOfLatestToast())
        println(shadowOf(phone.service!!.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        val done = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        thread(isDaemon = true) { while (System.`in`.read() != -1) continue; done.countDown() }
        Runtime.getRuntime().addShutdownHook(thread(start = false) { done.countDown(); stopped.await(5, TimeUnit.SECONDS) })
        while (!done.await(100, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        button.performClick()
        phone.deliver()
        println(ShadowToast.getTextOfLatestToast())
        stopped.countDown()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("zmpa.settings", args.joinToString("\n"))
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
