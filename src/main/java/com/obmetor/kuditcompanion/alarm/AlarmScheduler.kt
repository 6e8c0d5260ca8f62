package com.obmetor.kuditcompanion.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.obmetor.kuditcompanion.alarm.model.KuditAlarm

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * One exact AlarmManager entry per alarm, keyed by its id, that fires AlarmReceiver.ACTION_FIRE.
 */
object AlarmScheduler {
    /**
     * Sets the alarm at its next trigger, or cancels it when it is disabled or has none left.
     */
    fun schedule(context: Context, alarm: KuditAlarm) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val operation = fireIntent(context, alarm)
        val trigger = nextTrigger(alarm)
        if (!alarm.enabled || trigger == null) {
            manager.cancel(operation)
            return
        }
        val triggerAt = trigger.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        if (canScheduleExact(context)) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        }
    }

    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * A daily alarm rings at its next time of day; a one-time alarm at its date and time, if that
     * is still ahead.
     */
    fun nextTrigger(alarm: KuditAlarm, now: LocalDateTime = LocalDateTime.now()): LocalDateTime? {
        if (alarm.repeatDaily) {
            val today = now.toLocalDate().atTime(alarm.hour, alarm.minute)
            return if (today.isAfter(now)) today else today.plusDays(1)
        }
        val date = runCatching { LocalDate.parse(alarm.date) }.getOrNull() ?: return null
        return date.atTime(alarm.hour, alarm.minute).takeIf { it.isAfter(now) }
    }

    private fun fireIntent(context: Context, alarm: KuditAlarm): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_FIRE
            putExtra(AlarmReceiver.EXTRA_ALARM_ID, alarm.id)
            putExtra(AlarmReceiver.EXTRA_ALARM_LABEL, alarm.label)
        }
        return PendingIntent.getBroadcast(
            context,
            alarm.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
