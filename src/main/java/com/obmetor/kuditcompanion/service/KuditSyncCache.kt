/*
 * Keeps the latest weather snapshot and calendar agenda list as JSON strings in a private
 * SharedPreferences file, one key for each. Each save turns the model into JSON and overwrites its
 * key with apply(), which writes in the background. Each load reads the string back and rebuilds
 * the model objects. Loads swallow parse failures, returning null for weather and an empty list
 * for the calendar, so a missing entry and a malformed one look the same to callers.
 */
package com.obmetor.kuditcompanion.service

import android.content.Context
import android.content.SharedPreferences
import com.obmetor.kuditcompanion.calendar.model.CalendarAgenda
import com.obmetor.kuditcompanion.weather.model.WeatherSnapshot
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KuditSyncCache(context: Context) {
    /**
     * Uses the application context so the cache does not keep a shorter-lived context, such as an
     * Activity, alive.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("kudit_sync_cache", Context.MODE_PRIVATE)

    fun saveWeather(data: WeatherSnapshot) {
        prefs.edit().putString(KEY_WEATHER, JSONObject().apply {
            put("temperature", data.temperatureC); put("apparent", data.apparentTemperatureC)
            put("humidity", data.humidityPercent); put("wind", data.windSpeedKmh); put("code", data.weatherCode)
            put("condition", data.condition); put("latitude", data.latitude); put("longitude", data.longitude)
            put("observedAt", data.observedAt)
        }.toString()).apply()
    }

    /**
     * Returns null both when nothing is stored and when any required field is absent or of the
     * wrong type; only observedAt is optional, falling back to optString's default.
     */
    fun loadWeather(): WeatherSnapshot? = runCatching {
        val raw = prefs.getString(KEY_WEATHER, null) ?: return null
        JSONObject(raw).run {
            WeatherSnapshot(getDouble("temperature"), getDouble("apparent"), getInt("humidity"), getDouble("wind"),
                getInt("code"), getString("condition"), getDouble("latitude"), getDouble("longitude"), optString("observedAt"))
        }
    }.getOrNull()

    /**
     * Replaces the whole stored list at once; an empty input stores an empty array, which loads
     * back as an empty list.
     */
    @Throws(JSONException::class)
    fun saveCalendar(events: List<CalendarAgenda>) {
        val array = JSONArray()
        events.forEach { agenda ->
            array.put(JSONObject().apply {
                put("eventId", agenda.eventId); put("date", agenda.date); put("start", agenda.start)
                put("end", agenda.end); put("allDay", agenda.allDay); put("title", agenda.title); put("location", agenda.location)
            })
        }
        prefs.edit().putString(KEY_CALENDAR, array.toString()).apply()
    }

    /**
     * One malformed item discards the whole list, because any exception during parsing falls
     * through to getOrDefault instead of returning the items read so far.
     */
    fun loadCalendar(): List<CalendarAgenda> = runCatching {
        val raw = prefs.getString(KEY_CALENDAR, null) ?: return emptyList()
        JSONArray(raw).let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(CalendarAgenda(item.getLong("eventId"), item.getString("date"), item.getString("start"),
                        item.getString("end"), item.getBoolean("allDay"), item.getString("title"), item.optString("location")))
                }
            }
        }
    }.getOrDefault(emptyList())

    companion object {
        // These keys name the entries inside the kudit_sync_cache file; renaming one leaves data
        // saved under the old key unreadable.
        private const val KEY_WEATHER = "weather"; private const val KEY_CALENDAR = "calendar"
    }
}
