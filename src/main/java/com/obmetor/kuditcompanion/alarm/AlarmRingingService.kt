/*
 * Plays a fired alarm and keeps the gadget in step with it. A START intent puts the service in the
 * foreground with a notification whose "Matikan" button sends STOP back to this service. It then
 * plays the default alarm ringtone with alarm usage, queues an alarm-start frame through
 * KuditConnectionService, and publishes the label. A STOP intent queues an alarm-stop frame and
 * stops the service. onDestroy then silences the sound and clears the published label.
 */
package com.obmetor.kuditcompanion.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.protocol.KuditLink
import com.obmetor.kuditcompanion.service.KuditConnectionService

/**
 * Rings a fired alarm in the foreground with the default alarm sound, and tells the gadget when
 * it starts and stops.
 */
class AlarmRingingService : Service() {
    /**
     * Kept so that a second START or onDestroy can stop the sound; it stays null when no ringtone
     * exists for the default alarm URI.
     */
    private var ringtone: Ringtone? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val alarmId = intent.getStringExtra(AlarmReceiver.EXTRA_ALARM_ID).orEmpty()
                val label = intent.getStringExtra(AlarmReceiver.EXTRA_ALARM_LABEL).orEmpty()
                // The service enters the foreground with its notification before any sound plays.
                startForeground(NOTIFICATION_ID, notification(label))
                // A START while another alarm rings replaces the earlier sound instead of playing
                // both at once.
                ringtone?.stop()
                ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
                    audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                    play()
                }
                KuditConnectionService.send(this, listOf(KuditLink.alarmStart(alarmId, label)))
                announce(label)
            }
            ACTION_STOP -> {
                KuditConnectionService.send(this, listOf(KuditLink.alarmStop()))
                // STOP_FOREGROUND_REMOVE takes the notification away together with the foreground
                // state.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // Not sticky, so a killed service is not recreated and keeps no pending start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ringtone?.stop()
        ringtone = null
        // Clearing the label lets listening screens hide their ringing card.
        announce(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The broadcast carries no extras, so receivers read the current label from ringingLabel.
     */
    private fun announce(label: String?) {
        ringingLabel = label
        sendBroadcast(Intent(ACTION_RINGING_CHANGED).setPackage(packageName))
    }

    private fun notification(label: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating the channel again on every START is harmless, because an existing channel id
        // keeps its user settings.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Alarm Kudit", NotificationManager.IMPORTANCE_HIGH))
        // Explicit intent with request code 0, so the notification action arrives in
        // onStartCommand as ACTION_STOP.
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, AlarmRingingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_automation)
            .setContentTitle(label)
            .setContentText("Alarm berbunyi")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .addAction(0, "Matikan", stop)
            .build()
    }

    companion object {
        const val ACTION_START = "com.obmetor.kuditcompanion.alarm.START"
        const val ACTION_STOP = "com.obmetor.kuditcompanion.alarm.STOP"
        const val ACTION_RINGING_CHANGED = "com.obmetor.kuditcompanion.alarm.RINGING_CHANGED"
        private const val CHANNEL_ID = "kudit_alarm"
        private const val NOTIFICATION_ID = 2001

        /** The label of the alarm that rings now, or null. */
        @Volatile
        var ringingLabel: String? = null
            private set
    }
}
