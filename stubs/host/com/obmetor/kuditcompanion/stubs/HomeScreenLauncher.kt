// The README's start: launches MainActivity under Robolectric with the stand-ins of this folder,
// presses connect, the weather and the calendar cards, and prints what the home screen shows.
package com.obmetor.kuditcompanion.stubs

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.ui.MainActivity
import com.obmetor.kuditcompanion.weather.OpenMeteoWeatherRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class HomeScreenLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val host = AppHost(app)
        val gadget = KuditGadget(app)
        val now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
        WeatherServer(27.4, 30.1, 84, 61, 9.5, now.toString()).use { server ->
            app.getSharedPreferences(OpenMeteoWeatherRepository.SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
                .putString(OpenMeteoWeatherRepository.KEY_BASE_URL, server.baseUrl).commit()
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS,
            )
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8; time = System.currentTimeMillis() })
            val meeting = LocalDate.now().plusDays(1).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            CalendarStandIn.install().events += CalendarStandIn.Event(1, "Rapat tim", "Kantor", meeting, meeting + 3_600_000L, false)

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.connectButton).performClick()
            host.settle(8_000)
            activity.findViewById<View>(R.id.weatherCard).performClick()
            host.waitUntil { gadget.framesStartingWith("CMD=TEMP").isNotEmpty() }
            activity.findViewById<View>(R.id.calendarCard).performClick()
            host.settle(3_000)

            println("== Home screen")
            listOf(
                R.id.pageTitle, R.id.pageSubtitle, R.id.statusText, R.id.deviceText, R.id.rssiText, R.id.connectionMetric,
                R.id.batteryText, R.id.lastSyncText, R.id.noteFeatureSubtitle, R.id.alarmFeatureSubtitle, R.id.navigationFeatureSubtitle,
            ).forEach { id -> println("${app.resources.getResourceEntryName(id)}: ${activity.findViewById<TextView>(id).text}") }
            println("== Log")
            println(activity.findViewById<TextView>(R.id.logText).text)
            println("== Frames on the gadget")
            gadget.frames.forEach(::println)
        }
    }
}
