package com.weldenor.trading.lot.spxironcondor

import com.weldenor.trading.lot.spxironcondor.common.GammaSignalResponse

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import java.io.Closeable

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

/**
 * Client of the gamma-signal service of the SPX 0DTE iron condor: sends the day and the two SPX
 * spots (10:00 / 10:30 New York) and gets the day's evaluation back. The licence key is the bearer token.
 */
class GammaSignalClient(
    private val licenseKey: String,
    private val baseUrl: String,
) : Closeable {
    private val json =
        Json {
            // Fields the service adds that the response lacks are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            // Lenient parsing accepts relaxed JSON, for example unquoted string values.
            isLenient = true
        }

    /**
     * One HTTP client per instance, released by close.
     */
    private val client =
        HttpClient(CIO) {
            install(ContentNegotiation) {
                json(json)
            }
        }

    /** The evaluation of [date] for the spots at 10:00 and 10:30; non-2xx answers throw [GammaSignalRequestException]. */
    suspend fun getSignal(date: LocalDate, spot1000: Double, spot1030: Double): GammaSignalResponse {
        val response =
            client.get("${baseUrl.trimEnd('/')}/signal") {
                bearerAuth(licenseKey)
                // LocalDate.toString gives the ISO form yyyy-MM-dd.
                parameter("date", date.toString())
                // Doubles are sent in their Kotlin text form, for example 6012.5.
                parameter("spot1000", spot1000)
                parameter("spot1030", spot1030)
            }
        // The numeric status goes into the exception so callers can tell status codes apart
        // without parsing text.
        if (!response.status.isSuccess()) {
            throw GammaSignalRequestException(
                status = response.status.value,
                message = "Gamma signal request failed with status ${response.status}",
            )
        }
        return response.body<GammaSignalResponse>()
    }

    override fun close() {
        client.close()
    }
}
