package org.tv.zmpa

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import app.hls.ServerConfig

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val config = ServerConfig.load()
        val host = findViewById<EditText>(R.id.host)
        val port = findViewById<EditText>(R.id.port)
        val playlist1 = findViewById<EditText>(R.id.playlist1)
        val playlist2 = findViewById<EditText>(R.id.playlist2)
        val playlist3 = findViewById<EditText>(R.id.playlist3)
        val userAgent = findViewById<EditText>(R.id.userAgent)
        val best = findViewById<CheckBox>(R.id.best)
        val start = findViewById<Button>(R.id.start)
        host.setText(config.host)
        port.setText(config.port)
        playlist1.setText(config.playlist1)
        playlist2.setText(config.playlist2)
        playlist3.setText(config.playlist3)
        userAgent.setText(config.userAgent)
        best.isChecked = config.best
        start.setText(if (ZmpaService.isServiceRunning(this)) R.string.stop else R.string.start)
        start.setOnClickListener {
            if (ZmpaService.isServiceRunning(this)) {
                startService(Intent(this, ZmpaService::class.java).setAction("STOP_SERVER"))
                start.setText(R.string.start)
            } else {
                ServerConfig.save(ServerConfig(host.text.toString(), port.text.toString(),
                    playlist1.text.toString(), playlist2.text.toString(), playlist3.text.toString(),
                    config.sort, best.isChecked, userAgent.text.toString()))
                ZmpaService.startZmpaService(this)
                start.setText(R.string.stop)
            }
        }
    }
}
