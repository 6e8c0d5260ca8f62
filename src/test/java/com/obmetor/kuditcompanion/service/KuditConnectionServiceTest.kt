/*
 * Robolectric tests of the connection service, run through Home and the stub gadget. They cover
 * the full connect, sync and disconnect cycle. They also cover Bluetooth being turned off and on,
 * a gadget that does not answer discovery at first, and the service being started directly with
 * keep_connected set. The last case is a missing Bluetooth permission. After connecting, the
 * gadget must first get HELLO, then SYNC, then the calendar, notes and alarms lists. The
 * keep_connected flag in kudit_service_state must be set on connect and cleared when the user
 * disconnects.
 */
package com.obmetor.kuditcompanion.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.startHome
import com.obmetor.kuditcompanion.text
import com.obmetor.kuditcompanion.stubs.AppHost
import com.obmetor.kuditcompanion.stubs.KuditGadget
import com.obmetor.kuditcompanion.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KuditConnectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost(app)
    private val gadget = KuditGadget(app)

    @Test
    fun connectReachesReadyBringsTheGadgetUpToDateAndDisconnects() {
        val activity = startHome(app, host)
        assertEquals("CMD=HELLO;CLIENT=ANDROID;VER=6.7.3", gadget.frames.first())
        assertTrue(gadget.frames[1].matches(Regex("CMD=SYNC;TIME=\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}")))
        // With nothing stored, each list is sent as an empty begin and end pair, in calendar,
        // notes, alarms order.
        assertEquals(listOf("CMD=CALENDAR_BEGIN;COUNT=0", "CMD=CALENDAR_END;COUNT=0", "CMD=NOTES_BEGIN;COUNT=0", "CMD=NOTES_END;COUNT=0", "CMD=ALARMS_BEGIN;COUNT=0", "CMD=ALARMS_END;COUNT=0"), gadget.frames.drop(2))
        assertEquals("Terhubung ke Si Kudit", activity.text(R.id.statusText))
        assertEquals("Si Kudit (C0:DE:00:00:4B:01)", activity.text(R.id.deviceText))
        assertEquals("-58 dBm", activity.text(R.id.rssiText))
        assertFalse(activity.findViewById<TextView>(R.id.connectButton).isEnabled)
        // Connecting must store keep_connected as true.
        assertTrue(app.getSharedPreferences("kudit_service_state", Context.MODE_PRIVATE).getBoolean("keep_connected", false))

        activity.findViewById<View>(R.id.syncButton).performClick()
        host.settle(2_000)
        // The sync button must send a second SYNC after the one sent on connect.
        assertEquals(2, gadget.framesStartingWith("CMD=SYNC;").size)
        assertTrue(activity.text(R.id.lastSyncText).startsWith("Sinkron terakhir "))

        // An event the gadget sends must appear in Home's log.
        gadget.notify("EVENT=SHORT_HID_ACTION;A=NEXT;RESULT=OK")
        host.settle(500)
        assertTrue(activity.text(R.id.logText).contains("Kudit HID NEXT berhasil"))

        activity.findViewById<View>(R.id.disconnectButton).performClick()
        host.settle(500)
        assertEquals("Diputuskan pengguna", activity.text(R.id.statusText))
        // A user disconnect must clear keep_connected again and re-enable the connect button.
        assertFalse(app.getSharedPreferences("kudit_service_state", Context.MODE_PRIVATE).getBoolean("keep_connected", true))
        assertTrue(activity.findViewById<TextView>(R.id.connectButton).isEnabled)
    }

    @Test
    fun bluetoothTurnedOffClosesTheLinkAndTurnedOnReconnects() {
        val activity = startHome(app, host)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        host.settle(500)
        assertEquals("Bluetooth HP nonaktif; semua sesi BLE ditutup.", activity.text(R.id.statusText))

        // Turning Bluetooth back on must reconnect without a click, giving a second HELLO.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        host.settle(8_000)
        assertEquals("Terhubung ke Si Kudit", activity.text(R.id.statusText))
        assertEquals(2, gadget.framesStartingWith("CMD=HELLO").size)
    }

    @Test
    fun aGadgetThatNeverAnswersDiscoveryIsDroppedAndReconnected() {
        // While discovery goes unanswered, nothing may be sent.
        gadget.answersDiscovery = false
        val activity = startHome(app, host)
        assertTrue(gadget.frames.isEmpty())
        gadget.answersDiscovery = true
        host.settle(30_000)
        assertEquals("Terhubung ke Si Kudit", activity.text(R.id.statusText))
        // Exactly one HELLO shows that the stalled attempt never reached HELLO before the gadget
        // answered.
        assertEquals(1, gadget.framesStartingWith("CMD=HELLO").size)
    }

    @Test
    fun startedWithKeepConnectedItConnectsAndDeliversWhatItWasStartedFor() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // keep_connected is written before the service starts, so starting it with the NAV_STOPPED
        // action alone must connect and then deliver the stop frame.
        app.getSharedPreferences("kudit_service_state", Context.MODE_PRIVATE).edit().putBoolean("keep_connected", true).commit()
        app.startService(Intent(app, KuditConnectionService::class.java).setAction("com.obmetor.kuditcompanion.action.NAV_STOPPED"))
        host.settle(8_000)
        assertEquals("CMD=HELLO;CLIENT=ANDROID;VER=6.7.3", gadget.frames.first())
        assertTrue(gadget.frames.contains("CMD=NAV;STATE=STOPPED"))
    }

    @Test
    fun withoutTheBluetoothPermissionTheErrorShowsAndNothingConnects() {
        // No permissions are granted here, unlike in startHome.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.connectButton).performClick()
        host.settle(5_000)
        assertEquals("Izin Nearby Devices/Bluetooth belum diberikan.", activity.text(R.id.statusText))
        assertTrue(gadget.frames.isEmpty())
    }
}
