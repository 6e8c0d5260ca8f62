package com.obmetor.kuditcompanion

import android.Manifest
import android.app.Application
import android.view.View
import android.widget.TextView
import com.obmetor.kuditcompanion.stubs.AppHost
import com.obmetor.kuditcompanion.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity with the Bluetooth permissions and, when asked, connects the gadget. */
fun startHome(app: Application, host: AppHost, connect: Boolean = true): MainActivity {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    if (connect) {
        activity.findViewById<View>(R.id.connectButton).performClick()
        host.settle(8_000)
    }
    return activity
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
