/*
 * Builds the semicolon-separated KEY=VALUE text frames the Android app sends to the device, each
 * starting with a CMD key. It also holds the UUIDs of the service and its receive and transmit
 * characteristics. List payloads become a BEGIN frame, one frame per item and an END frame. Both
 * the BEGIN and END frames carry the same COUNT. All user text goes through safeField or
 * notificationField, so it cannot add ';' or '|' separators or line breaks. The object keeps no
 * state, so callers may build frames in any order.
 */
package com.obmetor.kuditcompanion.protocol

import com.obmetor.kuditcompanion.alarm.model.KuditAlarm
import com.obmetor.kuditcompanion.calendar.model.CalendarAgenda
import com.obmetor.kuditcompanion.notes.model.KuditNote
import com.obmetor.kuditcompanion.remote.ShortVideoRemoteContract
import com.obmetor.kuditcompanion.weather.model.WeatherSnapshot
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object KuditLink {
    const val SERVICE_UUID: String = "7a4d0001-8e7a-4b7a-9d2e-4b5544495400"
    const val RX_UUID: String = "7a4d0002-8e7a-4b7a-9d2e-4b5544495400"
    const val TX_UUID: String = "7a4d0003-8e7a-4b7a-9d2e-4b5544495400"

    /**
     * Extra items are dropped silently by take, and the BEGIN and END counts report the trimmed
     * size, so 12 events are sent as COUNT=8.
     */
    private const val MAX_CALENDAR_EVENTS = 8
    private const val MAX_NOTES = 8
    private const val MAX_ALARMS = 8

    // Durasi popup fisik untuk CMD NOTIFY APP=WhatsApp.
    const val WHATSAPP_POPUP_DURATION_MS = 5_000

    /**
     * Sends local time to the second with no zone or offset, and Locale.US keeps the digits ASCII.
     */
    fun syncTime(now: LocalDateTime = LocalDateTime.now()): String =
        "CMD=SYNC;TIME=${now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US))}"

    /**
     * Always returns two frames, and every Double is rounded to one decimal, so 23.46 is sent as
     * 23.5.
     */
    fun weatherFrames(data: WeatherSnapshot): List<String> = listOf(
        "CMD=TEMP;VALUE=${formatOneDecimal(data.temperatureC)}",
        "CMD=WEATHER;COND=${safeField(data.condition, 22)};CODE=${data.weatherCode};HUM=${data.humidityPercent};FEELS=${formatOneDecimal(data.apparentTemperatureC)};WIND=${formatOneDecimal(data.windSpeedKmh)}"
    )

    fun calendarFrames(events: List<CalendarAgenda>): List<String> {
        val limited = events.take(MAX_CALENDAR_EVENTS)
        return buildList {
            add("CMD=CALENDAR_BEGIN;COUNT=${limited.size}")
            limited.forEach { item ->
                add(
                    "CMD=CALENDAR_EVENT;DATE=${safeField(item.date, 10)};START=${safeField(item.start, 5)};END=${safeField(item.end, 5)};ALLDAY=${if (item.allDay) 1 else 0};TITLE=${safeField(item.title, 30)};LOCATION=${safeField(item.location, 22)}"
                )
            }
            // The END frame repeats COUNT, which lets the receiver check that no item frame was
            // lost.
            add("CMD=CALENDAR_END;COUNT=${limited.size}")
        }
    }

    fun noteFrames(notes: List<KuditNote>): List<String> {
        val limited = notes.take(MAX_NOTES)
        return buildList {
            add("CMD=NOTES_BEGIN;COUNT=${limited.size}")
            // INDEX is 1-based, so the first note is sent as INDEX=1.
            limited.forEachIndexed { index, note ->
                add(
                    "CMD=NOTE;INDEX=${index + 1};ID=${shortId(note.id)};TITLE=${safeField(note.title, 24)};TEXT=${safeField(note.content, 96)}"
                )
            }
            add("CMD=NOTES_END;COUNT=${limited.size}")
        }
    }

    fun alarmFrames(alarms: List<KuditAlarm>): List<String> {
        val limited = alarms.take(MAX_ALARMS)
        return buildList {
            add("CMD=ALARMS_BEGIN;COUNT=${limited.size}")
            limited.forEach { alarm ->
                val id = shortId(alarm.id)
                val date = safeField(alarm.date, 10)
                // Hour and minute are zero-padded but not range-checked here, so hour 7 and minute
                // 5 give 07:05.
                val time = String.format(Locale.US, "%02d:%02d", alarm.hour, alarm.minute)
                add(
                    "CMD=ALARM;ID=$id;DATE=$date;TIME=$time;DAILY=${if (alarm.repeatDaily) 1 else 0};ENABLED=${if (alarm.enabled) 1 else 0};LABEL=${safeField(alarm.label, 24)}"
                )
            }
            add("CMD=ALARMS_END;COUNT=${limited.size}")
        }
    }

    fun alarmStart(id: String, label: String): String =
        "CMD=ALARM_START;ID=${shortId(id)};LABEL=${safeField(label, 24)}"

    fun alarmStop(): String = "CMD=ALARM_STOP"

    /**
     * A negative distance is clamped to 0. Directions are uppercased before truncation, so the
     * 18-character limit applies to the uppercase text.
     */
    fun navigation(
        direction: String,
        distanceMeters: Int,
        instruction: String,
        road: String,
        nextDirection: String,
        nextInstruction: String
    ): String = "CMD=NAV;STATE=ACTIVE;DIR=${safeField(direction.uppercase(Locale.US), 18)};DIST=${distanceMeters.coerceAtLeast(0)};TEXT=${safeField(instruction, 34)};ROAD=${safeField(road, 30)};NEXT=${safeField(nextDirection.uppercase(Locale.US), 18)};NEXTTEXT=${safeField(nextInstruction, 28)}"

    fun navigationStopped(): String = "CMD=NAV;STATE=STOPPED"

    // SHORT_HID bridge commands.
    fun shortHidEnabled(enabled: Boolean): String =
        "CMD=SHORT_HID;ENABLED=${if (enabled) 1 else 0}"

    fun shortHidMode(mode: String): String {
        val normalizedMode = mode.trim().uppercase(Locale.US)
        // The mode is trimmed and uppercased before the check, so " abc " is tested as ABC. Any
        // mode outside COMPATIBILITY_MODES throws IllegalArgumentException.
        require(normalizedMode in ShortVideoRemoteContract.COMPATIBILITY_MODES) {
            "Unsupported SHORT_HID mode"
        }
        return "CMD=SHORT_HID;MODE=$normalizedMode"
    }

    fun shortHidStatus(): String = "CMD=SHORT_HID;A=STATUS"

    // Payload sengaja ASCII-only.
    fun whatsAppNotification(
        sender: String,
        message: String,
        durationMs: Int = WHATSAPP_POPUP_DURATION_MS
    ): String {
        // If the sender or message is blank after cleaning, it is replaced by its fallback text.
        val safeSender = notificationField(sender, maxLength = 30, fallback = "WhatsApp")
        val safeMessage = notificationField(message, maxLength = 88, fallback = "Pesan baru")
        // The duration is clamped, so 20000 becomes 10000 and 100 becomes 500.
        val safeDuration = durationMs.coerceIn(500, 10_000)
        return "CMD=NOTIFY;APP=WhatsApp;SENDER=$safeSender;MESSAGE=$safeMessage;DURATION=$safeDuration"
    }

    fun hello(): String = "CMD=HELLO;CLIENT=ANDROID;VER=6.7.3"
    fun ping(): String = "CMD=PING"

    // Menghapus pemisah frame dan baris baru, merapatkan spasi, lalu memotong panjang.
    private fun safeField(value: String, maxLength: Int): String = value
        .replace(';', ' ')
        .replace('|', ' ')
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
        .replace(Regex("\\s+"), " ")
        .take(maxLength)

    private fun notificationField(value: String, maxLength: Int, fallback: String): String {
        // Typographic dashes and quotes are mapped to ASCII first, so they survive the
        // printable-ASCII filter instead of turning into spaces. Every other character outside
        // 0x20..0x7E becomes a space.
        val transliterated = value
            .replace('–', '-')
            .replace('—', '-')
            .replace('“', '"')
            .replace('”', '"')
            .replace('’', '\'')
            .map { char -> if (char.code in 0x20..0x7E) char else ' ' }
            .joinToString(separator = "")
            .replace(';', ' ')
            .replace('|', ' ')
        val cleaned = transliterated
            .replace(Regex("\\s+"), " ")
            .trim()
        // The fallback is chosen after cleaning, so a message made only of emoji becomes the
        // fallback text. Truncation comes last, so the fallback is capped too.
        return cleaned.ifBlank { fallback }.take(maxLength)
    }

    /**
     * Masking the sign bit keeps the ID non-negative, so a hashCode of -5 gives 2147483643.
     */
    private fun shortId(value: String): Int = value.hashCode() and 0x7fff_ffff

    /**
     * Locale.US forces a dot as the decimal separator.
     */
    private fun formatOneDecimal(value: Double): String = String.format(Locale.US, "%.1f", value)
}
