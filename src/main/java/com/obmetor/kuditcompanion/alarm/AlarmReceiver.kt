/*
 * Handles the fire broadcast for a stored alarm. It ignores any other action, updates the alarm's
 * stored state through AlarmRepository, hands daily alarms back to AlarmScheduler, then starts
 * AlarmRingingService in the foreground with the alarm's id and label.
 */
package com.obmetor.kuditcompanion.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_FIRE) return
        val alarmId = intent.getStringExtra(EXTRA_ALARM_ID).orEmpty()
        // A missing or blank label falls back to "Alarm Kudit".
        val label = intent.getStringExtra(EXTRA_ALARM_LABEL).orEmpty().ifBlank { "Alarm Kudit" }
        val repository = AlarmRepository(context)
        val alarm = repository.find(alarmId)
        // An id with no stored alarm, such as one deleted after scheduling, skips this
        // bookkeeping, but the ringing service is still started.
        if (alarm != null) {
            repository.markTriggered(alarmId)
            if (alarm.repeatDaily) AlarmScheduler.schedule(context, alarm)
        }
        val serviceIntent = Intent(context, AlarmRingingService::class.java).apply {
            action = "com.obmetor.kuditcompanion.alarm.START"
            putExtra(EXTRA_ALARM_ID, alarmId)
            putExtra(EXTRA_ALARM_LABEL, label)
        }
        ContextCompat.startForegroundService(context, serviceIntent)
    }

    companion object {
        const val ACTION_FIRE = "com.obmetor.kuditcompanion.alarm.FIRE"
        const val EXTRA_ALARM_ID = "alarm_id"
        const val EXTRA_ALARM_LABEL = "alarm_label"
    }
}
