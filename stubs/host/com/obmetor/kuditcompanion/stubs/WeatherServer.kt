// Stand-in for the weather service, which can't be reached here: a small HTTP server on 127.0.0.1
// that answers GET /v1/forecast with the place it was asked about and the readings it was given.
package com.obmetor.kuditcompanion.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

class WeatherServer(
    private val temperature: Double,
    private val apparent: Double,
    private val humidity: Int,
    private val weatherCode: Int,
    private val wind: Double,
    private val time: String,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to put in the app's weather setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val found = exchange.requestMethod == "GET" && exchange.requestURI.path == "/v1/forecast"
            val body = if (!found) "{\"error\":true,\"reason\":\"Not Found\"}" else JSONObject()
                .put("latitude", query.getValue("latitude").toDouble())
                .put("longitude", query.getValue("longitude").toDouble())
                .put("current", JSONObject()
                    .put("time", time)
                    .put("temperature_2m", temperature)
                    .put("apparent_temperature", apparent)
                    .put("relative_humidity_2m", humidity)
                    .put("weather_code", weatherCode)
                    .put("wind_speed_10m", wind))
                .toString()
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
