package com.obmetor.kuditcompanion.weather.model

/**
 * Current readings at one place; observedAt is the service's local time text, possibly empty.
 */
data class WeatherSnapshot(
    val temperatureC: Double,
    val apparentTemperatureC: Double,
    val humidityPercent: Int,
    val windSpeedKmh: Double,
    val weatherCode: Int,
    val condition: String,
    val latitude: Double,
    val longitude: Double,
    val observedAt: String,
)
