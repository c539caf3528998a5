/*
 * Fetches the folio list over HTTP with a Ktor CIO client and decodes the JSON reply into
 * FoliosResponse. The client and its Json settings are built once per instance and reused for each
 * call, so callers should call close when finished. A reply outside the 2xx range becomes a
 * FolioRequestException carrying the status code.
 */
package com.weldenor.trading.lot.egs

import com.weldenor.trading.lot.egs.common.FoliosResponse

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class FolioButlerClient(
    private val apiKey: String,
    private val baseUrl: String = System.getenv("FOLIOBUTLER_URL") ?: "https://folio-service.example",
) : AutoCloseable {
    private val json =
        Json {
            // Extra fields in the reply are skipped rather than failing the decode.
            ignoreUnknownKeys = true
            isLenient = true
        }

    private val client =
        HttpClient(CIO) {
            install(ContentNegotiation) {
                json(json)
            }
        }

    @OptIn(ExperimentalEncodingApi::class)
    @Suppress("unused")
    suspend fun getFolios(): FoliosResponse {
        val response =
            client.get("$baseUrl/api/v1/folios") {
                // The API key is sent Base64-encoded as the bearer token.
                bearerAuth(Base64.encode(apiKey.toByteArray()))
            }
        // This is checked before the body is read, so an error reply is never decoded as
        // FoliosResponse.
        if (!response.status.isSuccess()) {
            throw FolioRequestException(
                status = response.status.value,
                message = "Folio request failed with status ${response.status}",
            )
        }
        return response.body<FoliosResponse>()
    }

    override fun close() {
        client.close()
    }
}
