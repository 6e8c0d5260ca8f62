/*
 * Turns the numeric weather code from the forecast response into an uppercase condition label,
 * grouping related codes under one label and falling back to a generic label for unknown codes.
 */
package com.obmetor.kuditcompanion.weather

object WeatherCodeMapper {
    fun label(code: Int): String = when (code) {
        0 -> "CERAH"
        1 -> "CERAH BERAWAN"
        2 -> "BERAWAN"
        3 -> "MENDUNG"
        45, 48 -> "KABUT"
        51, 53, 55, 56, 57 -> "GERIMIS"
        61, 63, 66, 80, 81 -> "HUJAN"
        65, 67, 82 -> "HUJAN LEBAT"
        71, 73, 75, 77, 85, 86 -> "SALJU"
        95, 96, 99 -> "BADAI PETIR"
        else -> "CUACA BERUBAH"
    }
}
