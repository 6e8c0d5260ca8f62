/*
 * Holds the Bluetooth link for as long as the service lives. onCreate enters the foreground,
 * creates the manager with this service as its listener, and watches the adapter state. A
 * persisted keep-connected flag decides whether to reconnect: CONNECT sets it, DISCONNECT clears
 * it, and it is read on restarts and whenever Bluetooth turns back on. Other actions turn intent
 * extras into KuditLink frames queued on the manager. After a connection, the time, the cached
 * weather and calendar, the notes and the alarms are all queued again.
 */
package com.obmetor.kuditcompanion.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.alarm.AlarmRepository
import com.obmetor.kuditcompanion.ble.BleListener
import com.obmetor.kuditcompanion.ble.KuditBleManager
import com.obmetor.kuditcompanion.navigation.NavigationContract
import com.obmetor.kuditcompanion.notes.NoteRepository
import com.obmetor.kuditcompanion.protocol.KuditLink
import com.obmetor.kuditcompanion.remote.ShortVideoRemoteContract

/**
 * Foreground service that owns the one KuditBleManager. Its work arrives as intent actions, and
 * what the link reports goes out as package-only LINK_EVENT broadcasts for the home screen.
 */
class KuditConnectionService : Service(), BleListener {
    /**
     * A main-looper handler, used only to post the resync that follows a connection.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var bleManager: KuditBleManager
    /**
     * Lazy because the preferences need the service's base Context, which is not yet attached
     * while fields are being initialised.
     */
    private val statePrefs by lazy { getSharedPreferences(STATE_PREFS, MODE_PRIVATE) }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The ERROR default means an intent without the extra matches neither branch.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_OFF -> bleManager.onBluetoothUnavailable()
                // Bluetooth coming back on reconnects only if the user has not disconnected.
                BluetoothAdapter.STATE_ON -> if (keepConnected()) bleManager.startAutoConnect()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Koneksi Si Kudit", NotificationManager.IMPORTANCE_LOW))
        // Every start path in the companion uses startForegroundService, so the notification is
        // posted in onCreate before anything else runs.
        startForeground(NOTIFICATION_ID, notification("Menjaga koneksi Si Kudit"))
        bleManager = KuditBleManager(this, this)
        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Started again, by the system or a caller, while the user wants the link kept. This comes
        // first: a new session clears the queue, and the frames below wait in it for READY.
        if (action != ACTION_CONNECT && action != ACTION_DISCONNECT && keepConnected()) bleManager.startAutoConnect()
        when (intent?.action) {
            ACTION_CONNECT -> {
                // The flag is written before connecting, so a restart after the process dies
                // resumes auto-connect.
                statePrefs.edit().putBoolean(KEY_KEEP_CONNECTED, true).apply()
                bleManager.connectFresh()
                return START_STICKY
            }
            ACTION_DISCONNECT -> {
                statePrefs.edit().putBoolean(KEY_KEEP_CONNECTED, false).apply()
                bleManager.disconnect()
                // DISCONNECT clears the flag, drops the link and stops the service, and is not
                // sticky, so the system will not recreate it.
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_SYNC_TIME -> sendSync()
            // Each string becomes one queued frame, in list order. A missing extra queues nothing.
            ACTION_SEND -> intent.getStringArrayListExtra(EXTRA_FRAMES)?.forEach(bleManager::enqueue)
            // Missing text extras become empty strings, and a missing distance becomes 0 metres.
            ACTION_NAV_UPDATE -> bleManager.enqueue(
                KuditLink.navigation(
                    intent.getStringExtra(NavigationContract.EXTRA_MANEUVER).orEmpty(),
                    intent.getIntExtra(NavigationContract.EXTRA_DISTANCE_METERS, 0),
                    intent.getStringExtra(NavigationContract.EXTRA_INSTRUCTION).orEmpty(),
                    intent.getStringExtra(NavigationContract.EXTRA_ROAD).orEmpty(),
                    intent.getStringExtra(NavigationContract.EXTRA_NEXT_MANEUVER).orEmpty(),
                    intent.getStringExtra(NavigationContract.EXTRA_NEXT_INSTRUCTION).orEmpty(),
                ),
            )
            ACTION_NAV_STOPPED -> bleManager.enqueue(KuditLink.navigationStopped())
            // These two extras are read by literal keys rather than by constants.
            ACTION_WHATSAPP_NOTIFICATION -> bleManager.enqueue(
                KuditLink.whatsAppNotification(
                    intent.getStringExtra("whatsapp_sender").orEmpty(),
                    intent.getStringExtra("whatsapp_message").orEmpty(),
                ),
            )
        }
        // With START_STICKY, a killed service is restarted with a null intent. Its null action
        // then takes the auto-connect branch above when the keep flag is set.
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(bluetoothStateReceiver)
        // The receiver is removed before shutdown, so no adapter state change can reach a manager
        // that has been shut down.
        bleManager.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Defaults to false, so the service never auto-connects before the first CONNECT.
     */
    private fun keepConnected() = statePrefs.getBoolean(KEY_KEEP_CONNECTED, false)

    private fun sendSync() {
        bleManager.enqueue(KuditLink.syncTime())
        // Published with empty text; the home screen only uses the event to stamp its last-sync
        // time.
        publish(EVENT_SYNC, "")
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_watchface)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()

    /**
     * setPackage limits delivery to this app. The extras lambda lets callers add fields such as
     * the RSSI.
     */
    private fun publish(event: String, text: String, extras: Intent.() -> Unit = {}) {
        sendBroadcast(Intent(ACTION_LINK_EVENT).setPackage(packageName).putExtra(EXTRA_EVENT, event).putExtra(EXTRA_TEXT, text).apply(extras))
    }

    override fun onScanStarted() = publish(EVENT_SCANNING, "Mencari Si Kudit…")

    override fun onDeviceFound(name: String, address: String, rssi: Int) =
        publish(EVENT_DEVICE, "$name ($address)") { putExtra(EXTRA_RSSI, rssi) }

    override fun onConnected(name: String) {
        publish(EVENT_CONNECTED, name)
        // Posting with the foreground NOTIFICATION_ID replaces the ongoing notification's text
        // instead of adding a second notification.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification("Terhubung ke $name"))
        // Posted so that the manager's HELLO goes first; then the gadget is brought up to date.
        handler.post {
            sendSync()
            // Queued in this order: time, weather (only if one was cached), calendar, notes, then
            // alarms.
            val cache = KuditSyncCache(this)
            cache.loadWeather()?.let { KuditLink.weatherFrames(it).forEach(bleManager::enqueue) }
            KuditLink.calendarFrames(cache.loadCalendar()).forEach(bleManager::enqueue)
            KuditLink.noteFrames(NoteRepository(this).notes()).forEach(bleManager::enqueue)
            KuditLink.alarmFrames(AlarmRepository(this).alarms()).forEach(bleManager::enqueue)
        }
    }

    override fun onDisconnected(reason: String) = publish(EVENT_DISCONNECTED, reason)

    override fun onMessage(message: String) {
        publish(EVENT_LOG, "RX $message")
        // A message that parses as telemetry and yields an outcome adds a second LOG line with its
        // summary. Any other message is logged only raw.
        ShortVideoRemoteContract.parseTelemetry(message)
            ?.let(ShortVideoRemoteContract::actionOutcome)
            ?.let { publish(EVENT_LOG, it.summary) }
    }

    override fun onLog(message: String) = publish(EVENT_LOG, message)

    override fun onError(message: String) = publish(EVENT_ERROR, message)

    companion object {
        const val ACTION_CONNECT = "com.obmetor.kuditcompanion.action.CONNECT"
        const val ACTION_DISCONNECT = "com.obmetor.kuditcompanion.action.DISCONNECT"
        const val ACTION_SYNC_TIME = "com.obmetor.kuditcompanion.action.SYNC_TIME"
        const val ACTION_SEND = "com.obmetor.kuditcompanion.action.SEND"
        const val ACTION_NAV_UPDATE = "com.obmetor.kuditcompanion.action.NAV_UPDATE"
        const val ACTION_NAV_STOPPED = "com.obmetor.kuditcompanion.action.NAV_STOPPED"
        const val ACTION_WHATSAPP_NOTIFICATION = "com.obmetor.kuditcompanion.action.WHATSAPP_NOTIFICATION"
        const val EXTRA_FRAMES = "frames"

        const val ACTION_LINK_EVENT = "com.obmetor.kuditcompanion.ui.LINK_EVENT"
        const val EXTRA_EVENT = "event"
        const val EXTRA_TEXT = "text"
        const val EXTRA_RSSI = "rssi"
        const val EVENT_SCANNING = "SCANNING"
        const val EVENT_DEVICE = "DEVICE"
        const val EVENT_CONNECTED = "CONNECTED"
        const val EVENT_DISCONNECTED = "DISCONNECTED"
        const val EVENT_SYNC = "SYNC"
        const val EVENT_LOG = "LOG"
        const val EVENT_ERROR = "ERROR"

        // Public so that the home screen can read the same flag when enabling its disconnect
        // button.
        const val STATE_PREFS = "kudit_service_state"
        const val KEY_KEEP_CONNECTED = "keep_connected"
        private const val CHANNEL_ID = "kudit_connection"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context, action: String) {
            // Even one-shot actions go through startForegroundService, which is why onCreate goes
            // foreground at once.
            ContextCompat.startForegroundService(context, Intent(context, KuditConnectionService::class.java).setAction(action))
        }

        /** Hands frames to the gadget through the service's queue. */
        fun send(context: Context, frames: List<String>) {
            // The frames are copied into an ArrayList, the type the string-list extra requires.
            val intent = Intent(context, KuditConnectionService::class.java)
                .setAction(ACTION_SEND)
                .putStringArrayListExtra(EXTRA_FRAMES, ArrayList(frames))
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
