/*
 * Fetches exchange rates over HTTP and decodes the JSON list into FrankfurterRate values. Each
 * public call builds its own client with buildClient and closes it when done, so calls share no
 * connection. fetchRates makes one request, while fetchRateSeries walks a date range in year-long
 * windows and joins the results.
 */
package com.weldenor.trading.lot.business.extern.frankfurterapi

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.json.Json

internal object FrankfurterApiClient {

    /**
     * Re-read on every access: the environment variable wins, then the system property, then a
     * fixed default.
     */
    private val BASE_URL get() = System.getenv("FRANKFURTER_API_URL") ?: System.getProperty("FRANKFURTER_API_URL") ?: "https://api.frankfurter.dev/v2"

    suspend fun fetchRates(base: String = "USD", date: LocalDate? = null): List<FrankfurterRate> =
        buildClient().use { client ->
            client.get("$BASE_URL/rates") {
                parameter("base", base)
                if (date != null) parameter("date", date)
            }.body()
        }

    /** Fetches all rates for [base] from [from] to [to], splitting into 1-year chunks. */
    suspend fun fetchRateSeries(base: String, from: LocalDate, to: LocalDate): List<FrankfurterRate> =
        buildClient().use { client ->
            val result = mutableListOf<FrankfurterRate>()
            var chunkStart = from
            while (chunkStart <= to) {
                // Example: a window starting 2020-03-01 ends 2021-02-28, unless to is earlier.
                val chunkEnd = minOf(
                    chunkStart.plus(1, DateTimeUnit.YEAR).plus(-1, DateTimeUnit.DAY),
                    to,
                )
                result += client.get("$BASE_URL/rates") {
                    parameter("base", base)
                    parameter("from", chunkStart)
                    parameter("to", chunkEnd)
                }.body<List<FrankfurterRate>>()
                // Starting the next window a day later means no date is requested twice. If from
                // is after to, no request is made and the result is empty.
                chunkStart = chunkEnd.plus(1, DateTimeUnit.DAY)
            }
            result
        }

    private fun buildClient() = HttpClient(CIO) {
        // Non-2xx responses throw instead of being decoded.
        expectSuccess = true
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 30_000
        }
    }

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
}
