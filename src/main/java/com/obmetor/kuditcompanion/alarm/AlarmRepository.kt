/*
 * Keeps up to eight alarms as one JSON array string in private SharedPreferences. Each change
 * reads the whole list, edits or appends one entry, passes it through validated, and writes the
 * full array back. validated cleans the label and throws IllegalArgumentException with a message
 * for the user on a bad field, which add, update and setEnabled pass on to their callers.
 */
package com.obmetor.kuditcompanion.alarm

import android.content.Context
import android.content.SharedPreferences

import com.obmetor.kuditcompanion.alarm.model.KuditAlarm

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class AlarmRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Orders by hour, then minute, then label, and ignores the date, so a one-time alarm for next
     * week sorts beside today's alarm at the same time.
     */
    fun alarms(): List<KuditAlarm> = readAlarms().sortedWith(compareBy<KuditAlarm> { it.hour }.thenBy { it.minute }.thenBy { it.label })

    fun add(label: String, date: String, hour: Int, minute: Int, repeatDaily: Boolean, enabled: Boolean): KuditAlarm {
        val current = readAlarms().toMutableList()
        // This is checked before validation, so with eight alarms stored, add throws even for
        // invalid input.
        require(current.size < MAX_ALARMS) { "Maksimal $MAX_ALARMS alarm." }
        val alarm = validated(
            KuditAlarm(
                id = UUID.randomUUID().toString(),
                label = label,
                date = date,
                hour = hour,
                minute = minute,
                repeatDaily = repeatDaily,
                enabled = enabled,
            ),
        )
        current += alarm
        save(current)
        return alarm
    }

    fun update(alarm: KuditAlarm): KuditAlarm {
        val current = readAlarms().toMutableList()
        val index = current.indexOfFirst { it.id == alarm.id }
        require(index >= 0) { "Alarm tidak ditemukan." }
        val validated = validated(alarm.copy(updatedAt = System.currentTimeMillis()))
        current[index] = validated
        save(current)
        return validated
    }

    fun setEnabled(id: String, enabled: Boolean) {
        val current = readAlarms().toMutableList()
        val index = current.indexOfFirst { it.id == id }
        require(index >= 0) { "Alarm tidak ditemukan." }
        // Disabling skips the future-time check, which applies only while an alarm is enabled. A
        // one-time alarm whose time has passed can still be switched off, but switching it back on
        // throws.
        current[index] = validated(current[index].copy(enabled = enabled, updatedAt = System.currentTimeMillis()))
        save(current)
    }

    fun delete(id: String) {
        // An unknown id leaves the list unchanged, but it is still rewritten.
        save(readAlarms().filterNot { it.id == id })
    }

    fun find(id: String): KuditAlarm? = readAlarms().firstOrNull { it.id == id }

    fun markTriggered(id: String) {
        val alarm = find(id) ?: return
        // One-time alarms are switched off once fired; daily alarms and unknown ids are left as
        // they are.
        if (!alarm.repeatDaily) setEnabled(id, false)
    }

    private fun validated(alarm: KuditAlarm): KuditAlarm {
        // Collapses runs of whitespace and trims before cutting to 24 characters, so "  Wake   up
        // " becomes "Wake up".
        val cleanLabel = alarm.label.replace(Regex("\\s+"), " ").trim().take(24)
        require(cleanLabel.isNotBlank()) { "Nama alarm wajib diisi." }
        require(alarm.hour in 0..23) { "Jam alarm tidak valid." }
        require(alarm.minute in 0..59) { "Menit alarm tidak valid." }
        // Daily alarms are checked against today, so their stored date is never parsed and any
        // value passes.
        val date = if (alarm.repeatDaily) {
            LocalDate.now()
        } else {
            runCatching { LocalDate.parse(alarm.date) }.getOrElse { throw IllegalArgumentException("Tanggal alarm tidak valid.") }
        }
        val trigger = date.atTime(alarm.hour, alarm.minute)
        // A one-time alarm for today at 07:00 saved at 08:00 throws; the same alarm saved disabled
        // is accepted.
        if (!alarm.repeatDaily && alarm.enabled) require(trigger.isAfter(LocalDateTime.now())) { "Waktu alarm harus lebih lambat dari waktu sekarang." }
        return alarm.copy(label = cleanLabel)
    }

    private fun readAlarms(): List<KuditAlarm> {
        val raw = prefs.getString(KEY_ALARMS, null) ?: return emptyList()
        // Any malformed entry or missing required field makes the whole list read as empty, and
        // the next save overwrites what was stored.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        KuditAlarm(
                            id = item.getString("id"),
                            label = item.getString("label"),
                            date = item.optString("date", LocalDate.now().toString()),
                            hour = item.getInt("hour"),
                            minute = item.getInt("minute"),
                            repeatDaily = item.optBoolean("repeatDaily", false),
                            enabled = item.optBoolean("enabled", true),
                            updatedAt = item.optLong("updatedAt", 0L),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun save(alarms: List<KuditAlarm>) {
        val array = JSONArray()
        // Anything past the eighth entry is dropped on write.
        alarms.take(MAX_ALARMS).forEach { alarm ->
            array.put(
                JSONObject().apply {
                    put("id", alarm.id)
                    put("label", alarm.label)
                    put("date", alarm.date)
                    put("hour", alarm.hour)
                    put("minute", alarm.minute)
                    put("repeatDaily", alarm.repeatDaily)
                    put("enabled", alarm.enabled)
                    put("updatedAt", alarm.updatedAt)
                },
            )
        }
        prefs.edit().putString(KEY_ALARMS, array.toString()).apply()
    }

    companion object {
        const val MAX_ALARMS = 8
        private const val PREFS_NAME = "kudit_alarms"
        private const val KEY_ALARMS = "alarms"
    }
}
