package com.weldenor.trading.lot.preearnings

import com.weldenor.trading.lot.preearnings.common.PreEarningsResponse

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import java.io.Closeable
import java.io.IOException

import kotlinx.serialization.json.Json

/**
 * Client of the pre-earnings screening service: the candidates reporting before the long expiry
 * Friday, with both expiry Fridays they were computed against. The licence key is the bearer token.
 */
class PreEarningsClient(
    private val licenseKey: String,
    private val baseUrl: String,
) : Closeable {
    /**
     * ignoreUnknownKeys lets fields the service adds pass without failing decoding. isLenient also
     * accepts relaxed JSON.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

    /**
     * One HTTP client per instance. It holds connections until close is called.
     */
    private val client =
        HttpClient(CIO) {
            install(ContentNegotiation) {
                json(json)
            }
        }

    /** The current screening; a non-2xx answer throws with its status in the message. */
    suspend fun getScreening(): PreEarningsResponse {
        val response =
            client.get("${baseUrl.trimEnd('/')}/screening") {
                bearerAuth(licenseKey)
            }
        // The status is checked before decoding, so an error body is never parsed as a screening.
        if (!response.status.isSuccess()) {
            throw IOException("Pre-earnings screening failed with status ${response.status}")
        }
        return response.body<PreEarningsResponse>()
    }

    override fun close() {
        client.close()
    }
}
