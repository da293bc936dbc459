package org.tv.zmpa

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part of Android under Robolectric: hands each intent that the app starts to
 * ZmpaService, created first, and lists the service as running until it stops itself.
 */
class Phone(private val app: Application) {
    var service: ServiceController<ZmpaService>? = null
    private var startId = 0

    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(ZmpaService::class.java, intent).create().also {
                service = it
                running(listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ZmpaService::class.java) }))
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
                running(listOf())
            }
        }
    }

    private fun running(services: List<ActivityManager.RunningServiceInfo>) =
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services)
}
