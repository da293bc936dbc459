package org.tv.zmpa

import android.app.Notification
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import app.hls.ServerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = Phone(app)
    private val port = ServerSocket(0).use { it.localPort }.toString()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val button = activity.findViewById<Button>(R.id.start)

    @After
    fun stopService() {
        phone.service?.destroy()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun status() = (URL("http://127.0.0.1:$port/playlist.m3u8").openConnection() as HttpURLConnection).responseCode

    private fun start() {
        type(R.id.port, port)
        button.performClick()
        phone.deliver()
    }

    @Test
    fun settingsAreSavedAndShown() {
        val prefs = app.getSharedPreferences("global", Context.MODE_PRIVATE)
        assertEquals("7171", prefs.getString("port", null))
        assertEquals("127.0.0.1", activity.findViewById<EditText>(R.id.host).text.toString())
        type(R.id.port, "")
        type(R.id.playlist2, "http://example/list.m3u8")
        activity.findViewById<CheckBox>(R.id.best).isChecked = true
        button.performClick()
        val config = ServerConfig.load()
        assertEquals("7171", config.port)
        assertEquals("http://example/list.m3u8", config.playlist2)
        assertTrue(config.best)
        val shown = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("http://example/list.m3u8", shown.findViewById<EditText>(R.id.playlist2).text.toString())
        assertTrue(shown.findViewById<CheckBox>(R.id.best).isChecked)
    }

    @Test
    fun startPostsNotificationAndServes() {
        start()
        val service = shadowOf(phone.service!!.get())
        assertEquals(101, service.lastForegroundNotificationId)
        val notification = service.lastForegroundNotification
        assertEquals("http://127.0.0.1:$port/playlist.m3u8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("ZMPA Started.", ShadowToast.getTextOfLatestToast())
        assertEquals(404, status())
        assertEquals(activity.getString(R.string.stop), button.text.toString())
        val first = ZmpaService.server!!
        ZmpaService.startZmpaService(app)
        phone.deliver()
        assertEquals("ZMPA Started.", ShadowToast.getTextOfLatestToast())
        assertFalse(first.isAlive)
        assertEquals(404, status())
    }

    @Test
    fun stopClosesThePortAndStickyRestartServesAgain() {
        start()
        val drm = SmartDrm.instance
        phone.service!!.get().onStartCommand(null, 0, 9)
        assertEquals(404, status())
        assertNotSame(drm, SmartDrm.instance)
        button.performClick()
        phone.deliver()
        assertEquals("ZMPA Stopped.", ShadowToast.getTextOfLatestToast())
        assertNull(SmartDrm.instance)
        assertNull(phone.service)
        assertThrows(ConnectException::class.java) { status() }
    }
}
