package org.tv.zmpa

import android.app.Application

class ZmpaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        // Read from Java as the static field ZmpaApplication.instance
        lateinit var instance: ZmpaApplication
    }
}
