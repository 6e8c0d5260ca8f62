/*
 * Shows the stored alarms and a ringing card. render rebuilds both from AlarmRepository and
 * AlarmRingingService.ringingLabel each time it runs. Every save, toggle and delete goes through
 * change, which stores the change, reschedules that alarm and sends the full alarm list to the
 * gadget. The stop button sends ACTION_STOP to the ringing service. The exact-alarm button appears
 * only while exact scheduling is not allowed.
 */
package com.obmetor.kuditcompanion.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obmetor.kuditcompanion.alarm.AlarmRepository
import com.obmetor.kuditcompanion.alarm.AlarmRingingService
import com.obmetor.kuditcompanion.alarm.AlarmScheduler
import com.obmetor.kuditcompanion.alarm.model.KuditAlarm
import com.obmetor.kuditcompanion.databinding.ActivityAlarmsBinding
import com.obmetor.kuditcompanion.databinding.ItemAlarmBinding
import com.obmetor.kuditcompanion.protocol.KuditLink
import com.obmetor.kuditcompanion.service.KuditConnectionService
import java.time.LocalDate
import java.time.LocalTime

/**
 * The alarms, one card each; every change is scheduled with AlarmManager and sent to the gadget.
 */
class AlarmsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAlarmsBinding
    private lateinit var repository: AlarmRepository

    /**
     * The broadcast carries no data; a full render picks up the new ringingLabel.
     */
    private val ringingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlarmsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = AlarmRepository(this)
        binding.alarmsToolbar.setNavigationOnClickListener { finish() }
        binding.addAlarmButton.setOnClickListener { edit(null) }
        binding.exactAlarmButton.setOnClickListener {
            // Opens the system page where the user allows exact alarms for this package.
            startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
        }
        binding.stopAlarmButton.setOnClickListener {
            startService(Intent(this, AlarmRingingService::class.java).setAction(AlarmRingingService.ACTION_STOP))
        }
        registerPackageReceiver(ringingReceiver, IntentFilter(AlarmRingingService.ACTION_RINGING_CHANGED))
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, because the user may come back from that settings page having
        // changed it.
        binding.exactAlarmButton.visibility = if (AlarmScheduler.canScheduleExact(this)) View.GONE else View.VISIBLE
        render()
    }

    override fun onDestroy() {
        // Paired with the registration in onCreate.
        unregisterReceiver(ringingReceiver)
        super.onDestroy()
    }

    private fun edit(alarm: KuditAlarm?) {
        val fields = listOf(
            "Nama alarm" to alarm?.label.orEmpty(),
            "Jam (HH:mm)" to (alarm?.timeText() ?: ""),
            "Tanggal (yyyy-MM-dd)" to (alarm?.date ?: LocalDate.now().toString()),
        )
        showForm(if (alarm == null) "Alarm baru" else "Ubah alarm", fields, "Setiap hari" to (alarm?.repeatDaily == true)) { values, daily ->
            change {
                // LocalTime.parse takes "07:30" or "07:30:15" but rejects "7:30". The failure is
                // rethrown with a readable message for change to show.
                val time = runCatching { LocalTime.parse(values[1].trim()) }.getOrElse { throw IllegalArgumentException("Jam alarm tidak valid.") }
                if (alarm == null) {
                    repository.add(values[0], values[2].trim(), time.hour, time.minute, daily, enabled = true)
                } else {
                    // copy keeps the alarm's id and enabled state.
                    repository.update(alarm.copy(label = values[0], date = values[2].trim(), hour = time.hour, minute = time.minute, repeatDaily = daily))
                }
            }
        }
    }

    /**
     * A refused change shows its message. A stored one is scheduled, or cancelled when the alarm
     * is off or gone, and the whole list goes to the gadget.
     */
    private fun change(block: () -> KuditAlarm) {
        runCatching(block)
            .onSuccess { alarm ->
                AlarmScheduler.schedule(this, repository.find(alarm.id) ?: alarm.copy(enabled = false))
                // The whole list is sent, not just the changed alarm.
                KuditConnectionService.send(this, KuditLink.alarmFrames(repository.alarms()))
            }
            .onFailure { showMessage(it.message) }
        // Rendering even after a failure puts a refused switch flip back to the stored state.
        render()
    }

    private fun render() {
        val alarms = repository.alarms()
        binding.alarmsSummary.text = "${alarms.size} dari ${AlarmRepository.MAX_ALARMS} alarm"
        binding.emptyAlarmsText.visibility = if (alarms.isEmpty()) View.VISIBLE else View.GONE
        binding.alarmsContainer.removeAllViews()
        alarms.forEach { alarm ->
            val item = ItemAlarmBinding.inflate(layoutInflater, binding.alarmsContainer, true)
            item.alarmTimeText.text = alarm.timeText()
            item.alarmLabelText.text = alarm.label
            item.alarmScheduleText.text = if (alarm.repeatDaily) "Setiap hari" else alarm.date
            // Set before the listener is attached, so restoring the state does not trigger a
            // change.
            item.alarmEnabledSwitch.isChecked = alarm.enabled
            item.alarmEnabledSwitch.setOnCheckedChangeListener { _, enabled ->
                change { repository.setEnabled(alarm.id, enabled); alarm }
            }
            item.editAlarmButton.setOnClickListener { edit(alarm) }
            item.deleteAlarmButton.setOnClickListener { change { repository.delete(alarm.id); alarm } }
        }
        renderRinging()
    }

    private fun renderRinging() {
        val label = AlarmRingingService.ringingLabel
        binding.ringingCard.visibility = if (label == null) View.GONE else View.VISIBLE
        binding.ringingAlarmText.text = label.orEmpty()
    }
}
