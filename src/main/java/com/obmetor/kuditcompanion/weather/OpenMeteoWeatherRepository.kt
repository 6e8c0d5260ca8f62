/*
 * Gets current weather for the phone's location from a forecast web service and delivers a
 * WeatherSnapshot, or an error message, to a Callback on the main thread. refresh() checks
 * location permission. resolveLocation() then supplies either a recent cached fix or one fresh fix
 * bounded by a timeout. fetch() runs the HTTP request and JSON parsing on a single background
 * thread. The base URL is read once at construction, and after close() the executor no longer
 * accepts fetches.
 */
package com.obmetor.kuditcompanion.weather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.obmetor.kuditcompanion.weather.model.WeatherSnapshot
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class OpenMeteoWeatherRepository(context: Context) {
    interface Callback {
        fun onSuccess(snapshot: WeatherSnapshot)
        fun onError(message: String)
    }

    companion object {
        /**
         * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
         */
        private const val LAST_LOCATION_MAX_AGE_MS = 6L * 60L * 60L * 1000L
        private const val LOCATION_TIMEOUT_MS = 15_000L
        const val SETTINGS_PREFS = "kudit_weather"
        const val KEY_BASE_URL = "base_url"
        const val DEFAULT_BASE_URL = "https://api.open-meteo.com"
    }

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is read once, so a changed stored URL only affects repositories created afterwards.
     */
    private val baseUrl = appContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, DEFAULT_BASE_URL)

    fun refresh(callback: Callback) {
        if (!hasLocationPermission()) {
            callback.onError("Izin lokasi diperlukan untuk mengambil cuaca.")
            return
        }
        // The lambda may run immediately or later on the main looper, from either the listener or
        // the timeout.
        resolveLocation { location ->
            if (location == null) {
                callback.onError("Lokasi HP belum tersedia. Aktifkan lokasi lalu coba lagi.")
            } else {
                fetch(location, callback)
            }
        }
    }

    private fun resolveLocation(result: (Location?) -> Unit) {
        // Order matters because the first enabled non-passive provider is asked for a fresh fix.
        // If isProviderEnabled throws, only the passive provider counts as enabled.
        val providers = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).filter { provider ->
            runCatching { locationManager.isProviderEnabled(provider) }
                .getOrDefault(provider == LocationManager.PASSIVE_PROVIDER)
        }

        // Use the newest cached fix if it is recent enough; otherwise ask for a fresh one.
        val fallback = providers.mapNotNull { provider ->
            runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
        }.maxByOrNull { it.time }
        // A fix taken 2 hours ago (7,200,000 ms) is used directly. One 7 hours old leads to a
        // fresh request but is still kept as the fallback.
        if (fallback != null && System.currentTimeMillis() - fallback.time <= LAST_LOCATION_MAX_AGE_MS) {
            result(fallback)
            return
        }

        // The passive provider is never asked for an update. With only passive enabled, the old
        // fix or null is returned.
        val activeProvider = providers.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
        if (activeProvider == null) {
            result(fallback)
            return
        }

        // Ensures a single result: the listener or the timeout, whichever runs first on the main
        // looper, delivers it, and the other does nothing.
        var completed = false
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (completed) return
                completed = true
                locationManager.removeUpdates(this)
                result(location)
            }

            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            override fun onProviderDisabled(provider: String) = Unit
        }
        val requested = runCatching {
            // A thrown exception, such as a SecurityException from a revoked permission, becomes a
            // fallback result instead of a crash.
            locationManager.requestSingleUpdate(activeProvider, listener, Looper.getMainLooper())
        }.isSuccess
        if (!requested) {
            completed = true
            result(fallback)
            return
        }
        // If no fix arrives within 15 seconds, the listener is removed and the older fix is
        // delivered. refresh reports a null fix as an unavailable location.
        mainHandler.postDelayed({
            if (!completed) {
                completed = true
                locationManager.removeUpdates(listener)
                result(fallback)
            }
        }, LOCATION_TIMEOUT_MS)
    }

    private fun fetch(location: Location, callback: Callback) {
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val latitude = location.latitude
                val longitude = location.longitude
                val fields = "temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,wind_speed_10m"
                // Only the comma-separated field list is URL-encoded; the coordinates use the
                // Double string form.
                val url = "$baseUrl/v1/forecast?latitude=$latitude&longitude=$longitude&current=${URLEncoder.encode(fields, Charsets.UTF_8.name())}&timezone=auto"
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                }
                // Reading responseCode sends the request. A non-2xx status is thrown and turned
                // into an error message by the catch.
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException("HTTP $code dari layanan cuaca")
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val root = JSONObject(text)
                val current = root.getJSONObject("current")
                val weatherCode = current.getInt("weather_code")
                val snapshot = WeatherSnapshot(
                    temperatureC = current.getDouble("temperature_2m"),
                    apparentTemperatureC = current.getDouble("apparent_temperature"),
                    humidityPercent = current.getInt("relative_humidity_2m"),
                    windSpeedKmh = current.getDouble("wind_speed_10m"),
                    weatherCode = weatherCode,
                    condition = WeatherCodeMapper.label(weatherCode),
                    latitude = root.optDouble("latitude", latitude),
                    longitude = root.optDouble("longitude", longitude),
                    observedAt = current.optString("time", ""),
                )
                mainHandler.post { callback.onSuccess(snapshot) }
            } catch (error: Exception) {
                // Missing JSON fields also land here. The exception message is reported, or a
                // generic text when it is null.
                mainHandler.post { callback.onError(error.message ?: "Gagal mengambil data cuaca.") }
            } finally {
                // Released on every outcome, an HTTP error status or a failed read included.
                connection?.disconnect()
            }
        }
    }

    /**
     * shutdownNow attempts to interrupt a running fetch and makes later execute calls throw.
     */
    fun close() { executor.shutdownNow() }

    /**
     * Either fine or coarse location permission is enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
