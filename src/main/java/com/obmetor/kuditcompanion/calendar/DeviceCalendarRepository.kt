/*
 * Reads the device calendar's event instances for the seven days starting at local midnight today.
 * It drops instances that have already ended or have no title, and returns up to maxEvents of them
 * as CalendarAgenda rows with formatted date and time text. loadUpcoming checks hasPermission
 * first and throws rather than returning an empty list, so callers must check the permission or
 * catch. All-day instances are converted through UTC so their calendar date does not shift with
 * the local zone.
 */
package com.obmetor.kuditcompanion.calendar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.obmetor.kuditcompanion.calendar.model.CalendarAgenda
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class DeviceCalendarRepository(context: Context) {
    /**
     * Uses the application context, so the repository does not keep a shorter-lived context alive.
     */
    private val appContext = context.applicationContext

    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The size check runs only after an item is added, so a maxEvents of zero or less still
     * returns the first qualifying event.
     */
    fun loadUpcoming(maxEvents: Int = 8): List<CalendarAgenda> {
        if (!hasPermission()) {
            throw IllegalStateException("Izin kalender belum diberikan.")
        }

        val zone = ZoneId.systemDefault()
        val nowMillis = System.currentTimeMillis()
        val startDate = LocalDate.now(zone)
        // The query window runs from today 00:00 to 00:00 seven days later in local time.
        // Instances that already ended earlier today are removed in the loop, not by the query.
        val endDate = startDate.plusDays(7)
        val startMillis = startDate.atStartOfDay(zone).toInstant().toEpochMilli()
        val endMillis = endDate.atStartOfDay(zone).toInstant().toEpochMilli()

        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY
        )
        val results = mutableListOf<CalendarAgenda>()

        // If the provider returns no cursor, the block is skipped and an empty list is returned.
        // use closes the cursor even when an exception is thrown.
        CalendarContract.Instances.query(appContext.contentResolver, projection, startMillis, endMillis)
            ?.use { cursor ->
            val eventIdIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
            val titleIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
            val locationIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_LOCATION)
            val beginIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
            val endIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END)
            val allDayIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)

            while (cursor.moveToNext()) {
                val endValue = cursor.getLong(endIndex)
                val allDay = cursor.getInt(allDayIndex) == 1
                // Drops instances that have already ended, but keeps ones still in progress even
                // if they began earlier. An all-day end is a UTC midnight, read as that local one.
                val localEnd = if (allDay) {
                    // In UTC+7, an all-day event on day D ends at 00:00 UTC on D+1. This becomes
                    // 00:00 local on D+1, so the event stays listed for all of local day D.
                    Instant.ofEpochMilli(endValue).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
                } else {
                    endValue
                }
                // The comparison is strict, so an instance ending exactly now is kept.
                if (localEnd < nowMillis) {
                    continue
                }

                // A null title becomes empty, so it is skipped along with blank ones.
                val title = cursor.getString(titleIndex)?.trim().orEmpty()
                if (title.isBlank()) {
                    continue
                }

                val beginValue = cursor.getLong(beginIndex)
                // All-day instances are stored in UTC
                val beginZoned = if (allDay) {
                    Instant.ofEpochMilli(beginValue).atZone(ZoneOffset.UTC)
                } else {
                    Instant.ofEpochMilli(beginValue).atZone(zone)
                }
                val endZoned = if (allDay) {
                    Instant.ofEpochMilli(endValue).atZone(ZoneOffset.UTC)
                } else {
                    Instant.ofEpochMilli(endValue).atZone(zone)
                }

                // For all-day instances the date comes from the UTC begin, which keeps the stored
                // calendar day. Both times become "ALL" instead of a clock time.
                results += CalendarAgenda(
                    eventId = cursor.getLong(eventIdIndex),
                    date = beginZoned.format(DATE_FORMAT),
                    start = if (allDay) "ALL" else beginZoned.format(TIME_FORMAT),
                    end = if (allDay) "ALL" else endZoned.format(TIME_FORMAT),
                    allDay = allDay,
                    title = title,
                    location = cursor.getString(locationIndex)?.trim().orEmpty()
                )

                // Results keep the cursor's order, and reading stops once the cap is reached.
                if (results.size >= maxEvents) {
                    break
                }
            }
        }

        return results
    }

    companion object {
        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        /**
         * HH gives 24-hour time, so 13:05 rather than 01:05.
         */
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
