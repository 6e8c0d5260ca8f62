/*
 * Checks under Robolectric that weather from a local HTTP server and events from CalendarStandIn
 * reach the gadget as text frames and KuditSyncCache, that an all-day event lands on its local
 * day, and that missing permissions stop both. Each test sets up permissions, location, the base
 * URL or events, then starts the home screen with its AppHost and clicks a card. It then runs the
 * main looper through host.settle or host.waitUntil before reading gadget.frames.
 */
package com.obmetor.kuditcompanion.weather

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.calendar.DeviceCalendarRepository
import com.obmetor.kuditcompanion.service.KuditSyncCache
import com.obmetor.kuditcompanion.startHome
import com.obmetor.kuditcompanion.stubs.AppHost
import com.obmetor.kuditcompanion.stubs.CalendarStandIn
import com.obmetor.kuditcompanion.stubs.KuditGadget
import com.obmetor.kuditcompanion.stubs.WeatherServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WeatherAndCalendarTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and gadget, and
     * the gadget starts advertising on the main looper as soon as it is built.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost(app)
    private val gadget = KuditGadget(app)

    @Test
    fun weatherFromTheServerReachesTheGadgetAndTheCache() {
        // These readings reappear in the expected frames: 27.4 as VALUE, and 61, 84, 30.1 and 9.5
        // as CODE, HUM, FEELS and WIND; use stops the server when the block ends.
        WeatherServer(27.4, 30.1, 84, 61, 9.5, "2026-12-17T14:00").use { server ->
            app.getSharedPreferences("kudit_weather", Context.MODE_PRIVATE).edit().putString("base_url", server.baseUrl).commit()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val locationManager = app.getSystemService(LocationManager::class.java)
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // The server echoes the requested latitude in its reply, so the cached -6.2 checked
            // below shows that this fix was used for the request.
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -6.2
                longitude = 106.8
                time = System.currentTimeMillis()
            })
            val activity = startHome(app, host)

            activity.findViewById<View>(R.id.weatherCard).performClick()
            // The fetch finishes off the main looper, so this polls in real time, up to the 5 s
            // default, for the TEMP frame; the extra second of settling lets later frames such as
            // WEATHER arrive.
            host.waitUntil { gadget.framesStartingWith("CMD=TEMP").isNotEmpty() }
            host.settle(1_000)

            assertEquals(listOf("CMD=TEMP;VALUE=27.4"), gadget.framesStartingWith("CMD=TEMP"))
            assertEquals(listOf("CMD=WEATHER;COND=HUJAN;CODE=61;HUM=84;FEELS=30.1;WIND=9.5"), gadget.framesStartingWith("CMD=WEATHER"))
            val cached = KuditSyncCache(app).loadWeather()!!
            assertEquals(27.4, cached.temperatureC, 0.0)
            assertEquals(-6.2, cached.latitude, 0.0)
            assertEquals("2026-12-17T14:00", cached.observedAt)
        }
    }

    @Test
    fun theWeeksEventsReachTheGadgetAndTheCache() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        fun at(days: Long, hour: Int) = today.plusDays(days).atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
        // One UTC day, 86_400_000 ms from UTC midnight of day 3; it is expected with day 3's local
        // date, START=ALL, ALLDAY=1 and an empty LOCATION.
        val allDay = today.plusDays(3).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Event 4, nine days out, is expected to be left out, giving COUNT=3; frames come in date
        // order, so the all-day event listed second is sent last.
        CalendarStandIn.install().events += listOf(
            CalendarStandIn.Event(1, "Rapat tim", "Kantor", at(1, 9), at(1, 10), false),
            CalendarStandIn.Event(2, "Libur", "", allDay, allDay + 86_400_000L, true),
            CalendarStandIn.Event(3, "Dokter gigi", "Klinik", at(2, 14), at(2, 15), false),
            CalendarStandIn.Event(4, "Nanti", "", at(9, 9), at(9, 10), false),
        )
        val activity = startHome(app, host)

        activity.findViewById<View>(R.id.calendarCard).performClick()
        host.settle(3_000)

        // Skips frames sent before the calendar, then keeps BEGIN, the three events and END; the
        // indexing below fails if fewer than five arrived.
        val frames = gadget.frames.dropWhile { !it.startsWith("CMD=CALENDAR_BEGIN;COUNT=3") }.take(5)
        assertEquals("CMD=CALENDAR_BEGIN;COUNT=3", frames[0])
        assertEquals("CMD=CALENDAR_EVENT;DATE=${today.plusDays(1)};START=09:00;END=10:00;ALLDAY=0;TITLE=Rapat tim;LOCATION=Kantor", frames[1])
        assertEquals("CMD=CALENDAR_EVENT;DATE=${today.plusDays(2)};START=14:00;END=15:00;ALLDAY=0;TITLE=Dokter gigi;LOCATION=Klinik", frames[2])
        assertEquals("CMD=CALENDAR_EVENT;DATE=${today.plusDays(3)};START=ALL;END=ALL;ALLDAY=1;TITLE=Libur;LOCATION=", frames[3])
        assertEquals("CMD=CALENDAR_END;COUNT=3", frames[4])
        assertEquals(3, KuditSyncCache(app).loadCalendar().size)
    }

    @Test
    fun anAllDayEventIsListedForItsOwnLocalDayInAZoneFarFromUtc() {
        // 18 h from UTC, on the side where the local day and the UTC day part for many hours now.
        val offset = ZoneOffset.ofHours(if (LocalTime.now(ZoneOffset.UTC).hour >= 12) 18 else -18)
        // ZoneId.systemDefault follows this JVM-wide default, so the far offset reaches the code
        // under test; finally restores it for the tests that run later.
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(offset))
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
            // Example: at 15:00 UTC on day D the offset is +18, so local time is 09:00 on D+1 and
            // today is D+1; Kemarin spans UTC day D, which still holds the present instant, yet it
            // is expected to be dropped.
            val today = LocalDate.now(offset)
            fun day(days: Long) = today.plusDays(days).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            CalendarStandIn.install().events += listOf(
                CalendarStandIn.Event(1, "Kemarin", "", day(-1), day(0), true),
                CalendarStandIn.Event(2, "Hari ini", "", day(0), day(1), true),
            )
            assertEquals(listOf("Hari ini"), DeviceCalendarRepository(app).loadUpcoming().map { it.title })
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun withoutLocationOrCalendarPermissionTheRefusalShowsAndNothingIsSent() {
        val activity = startHome(app, host)
        val before = gadget.frames.size

        activity.findViewById<View>(R.id.weatherCard).performClick()
        host.settle(1_000)
        assertEquals("Izin lokasi diperlukan untuk mengambil cuaca.", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.calendarCard).performClick()
        host.settle(1_000)
        assertEquals("Izin kalender belum diberikan.", ShadowToast.getTextOfLatestToast())
        // An unchanged frame count shows that neither click sent anything to the gadget.
        assertEquals(before, gadget.frames.size)
        assertTrue(KuditSyncCache(app).loadWeather() == null)
    }
}
