/*
 * Routes notifications from two apps. Google Maps postings go through GoogleMapsNavigationParser
 * to NavigationBridgeDispatcher. WhatsApp postings are parsed, filtered for duplicates and sent to
 * KuditConnectionService as WHATSAPP_NOTIFICATION intents. When the last parsable Maps
 * notification disappears, a NAV_STOPPED intent is sent. Connection state and the latest event
 * text are written to the kudit_notification_bridge preferences, and diagnostics are also
 * broadcast inside the app's own package. Intents to the service are only sent while
 * keep_connected is true in kudit_service_state.
 */
package com.obmetor.kuditcompanion.navigation

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.content.ContextCompat
import com.obmetor.kuditcompanion.notification.WhatsAppNotification
import com.obmetor.kuditcompanion.notification.WhatsAppNotificationParser
import com.obmetor.kuditcompanion.service.KuditConnectionService

class MapsNotificationListener : NotificationListenerService() {
    /**
     * Main-looper handler used only to delay the stop check after a Maps removal.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Duplicate-filter state for WhatsApp. Only the most recent forwarded message is remembered,
     * so messages A, B, A arriving within two seconds are all forwarded.
     */
    private var lastWhatsAppFingerprint = ""
    private var lastWhatsAppForwardedAt = 0L

    override fun onListenerConnected() {
        super.onListenerConnected()
        bridgePrefs()
            .edit()
            .putBoolean(KEY_LISTENER_CONNECTED, true)
            .putLong(KEY_LISTENER_CONNECTED_AT, System.currentTimeMillis())
            .apply()
        sendDiagnostic("Notification Bridge terhubung.")
        // Replays the most recently posted Maps notification that is already showing. A session
        // started before binding then reaches the service without waiting for the next update.
        activeNotifications
            ?.filter { it.packageName == GoogleMapsNavigationParser.GOOGLE_MAPS_PACKAGE }
            ?.maxByOrNull { it.postTime }
            ?.let(::forwardMaps)
    }
    override fun onListenerDisconnected() {
        bridgePrefs().edit().putBoolean(KEY_LISTENER_CONNECTED, false).apply()
        sendDiagnostic("Notification Bridge terputus; rebind diperlukan.")
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (WhatsAppNotificationParser.isWhatsApp(sbn.packageName)) {
            forwardWhatsApp(sbn)
        } else if (sbn.packageName == GoogleMapsNavigationParser.GOOGLE_MAPS_PACKAGE) {
            forwardMaps(sbn)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName != GoogleMapsNavigationParser.GOOGLE_MAPS_PACKAGE) return
        // Waits DUPLICATE_WINDOW_MS (2 s) before deciding, so a removal followed within that time
        // by a new Maps notification that still parses sends no stop. If activeNotifications is
        // null, the comparison with true is false and the stop is sent.
        handler.postDelayed({
            val stillActive = activeNotifications?.any { notification ->
                notification.packageName == GoogleMapsNavigationParser.GOOGLE_MAPS_PACKAGE &&
                    GoogleMapsNavigationParser.parse(
                        notification.packageName,
                        notification.notification,
                    ) != null
            } == true
            if (stillActive.not()) sendNavigationStopped()
        }, DUPLICATE_WINDOW_MS)
    }

    private fun forwardMaps(sbn: StatusBarNotification) {
        val instruction = GoogleMapsNavigationParser.parse(sbn.packageName, sbn.notification)
            ?: return
        NavigationBridgeDispatcher.dispatch(this, instruction)
    }

    private fun forwardWhatsApp(sbn: StatusBarNotification) {
        val message = WhatsAppNotificationParser.parse(sbn)
        if (message == null) {
            recordLastEvent("WhatsApp terdeteksi tetapi isi pesan tidak tersedia.")
            return
        }
        val fingerprint = message.fingerprint()
        val now = System.currentTimeMillis()
        // Example: the same fingerprint forwarded at 1000 ms and seen again at 2500 ms is dropped
        // (1500 < 2000). Seen at 3100 ms, it is forwarded. A drop does not update the timestamp,
        // so repeats are always measured from the last forwarded copy.
        if (
            fingerprint == lastWhatsAppFingerprint &&
            now - lastWhatsAppForwardedAt < DUPLICATE_WINDOW_MS
        ) {
            return
        }
        lastWhatsAppFingerprint = fingerprint
        lastWhatsAppForwardedAt = now
        // Recorded before the keep_connected check, so the last event shows the sender even when
        // nothing is forwarded.
        recordLastEvent("WhatsApp dari ${message.sender}")
        dispatchWhatsApp(message)
    }

    private fun dispatchWhatsApp(message: WhatsAppNotification) {
        val preferences = getSharedPreferences("kudit_service_state", MODE_PRIVATE)
        // Unlike navigation updates, a WhatsApp message arriving while the connection mode is off
        // is reported as a diagnostic rather than dropped silently.
        if (preferences.getBoolean("keep_connected", false).not()) {
            sendDiagnostic("WhatsApp diterima, tetapi mode koneksi Kudit belum aktif.")
            return
        }
        val intent = Intent(this, KuditConnectionService::class.java).apply {
            action = "com.obmetor.kuditcompanion.action.WHATSAPP_NOTIFICATION"
            putExtra("whatsapp_sender", message.sender)
            putExtra("whatsapp_message", message.message)
            putExtra("whatsapp_package", message.packageName)
            putExtra("whatsapp_posted_at", message.postedAt)
        }
        // Plain startService is tried first. If it throws, the foreground-service start is tried,
        // and only a failure of that second attempt is reported.
        runCatching { startService(intent) }
            .onFailure {
                runCatching { ContextCompat.startForegroundService(this, intent) }
                    .onFailure { throwable ->
                        sendDiagnostic(
                            "Gagal meneruskan WhatsApp: ${throwable.javaClass.simpleName}",
                        )
                    }
            }
    }

    private fun sendNavigationStopped() {
        val preferences = getSharedPreferences("kudit_service_state", MODE_PRIVATE)
        // Skipped silently when keep_connected is false or missing, matching
        // NavigationBridgeDispatcher.
        if (!preferences.getBoolean("keep_connected", false)) return
        val intent = Intent(this, KuditConnectionService::class.java).apply {
            action = "com.obmetor.kuditcompanion.action.NAV_STOPPED"
        }
        runCatching { startService(intent) }
            .onFailure {
                // A second failure only becomes a diagnostic, as on the WhatsApp path.
                runCatching { ContextCompat.startForegroundService(this, intent) }
                    .onFailure { throwable ->
                        sendDiagnostic("Gagal meneruskan navigasi berhenti: ${throwable.javaClass.simpleName}")
                    }
            }
    }

    private fun sendDiagnostic(message: String) {
        recordLastEvent(message)
        // setPackage restricts delivery to receivers inside this app, and the message is also
        // persisted through recordLastEvent.
        sendBroadcast(
            Intent(ACTION_BRIDGE_DIAGNOSTIC)
                .setPackage(packageName)
                .putExtra(EXTRA_DIAGNOSTIC, message),
        )
    }

    private fun recordLastEvent(message: String) {
        bridgePrefs()
            .edit()
            .putString(KEY_LAST_EVENT, message)
            .putLong(KEY_LAST_EVENT_AT, System.currentTimeMillis())
            .apply()
    }

    private fun bridgePrefs() = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

    companion object {
        const val ACTION_BRIDGE_DIAGNOSTIC =
            "com.obmetor.kuditcompanion.ui.NOTIFICATION_BRIDGE_DIAGNOSTIC"
        const val EXTRA_DIAGNOSTIC = "diagnostic"
        const val PREFS_NAME = "kudit_notification_bridge"
        const val KEY_LISTENER_CONNECTED = "listener_connected"
        const val KEY_LISTENER_CONNECTED_AT = "listener_connected_at"
        const val KEY_LAST_EVENT = "last_event"
        const val KEY_LAST_EVENT_AT = "last_event_at"
        // Serves both as the WhatsApp duplicate window and as the delay before checking whether
        // navigation stopped.
        private const val DUPLICATE_WINDOW_MS = 2_000L
    }
}
