/*
 * Fetches a text document over HTTP with Basic authentication. Each call to fetch builds a new
 * Ktor CIO client with long timeouts and sends one GET request to the fixed URL from buildUrl. It
 * returns the response body as text and closes the client.
 */
package com.weldenor.trading.lot.business.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.util.encodeBase64

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object CotManager {
    private const val username = "<USERNAME>"
    private const val password = "<PASSWORD>"

    /**
     * This is the Base64 form of "username:password", which the Basic scheme expects after the
     * word "Basic".
     */
    val credentials = "$username:$password".encodeBase64()

    fun encodePathSegment(segment: String): String =
        URLEncoder.encode(segment, StandardCharsets.UTF_8.toString())

    fun buildUrl(): String {
        return "https://cot.example/%2FCL/cot"
    }

    suspend fun fetch(): String {
        HttpClient(CIO) {
            install(HttpTimeout) {
                // 10 * 60000 ms is 600000 ms, or ten minutes, and the same value is used for the
                // request, connect and socket timeouts.
                requestTimeoutMillis =  10 * 60000
                connectTimeoutMillis =  10 * 60000
                socketTimeoutMillis =  10 * 60000
            }
        }.use { client ->
            val url = buildUrl()

            val response = client.get(url) {
                header(HttpHeaders.Authorization, "Basic $credentials")
            }

            // Returning from inside use still closes the client before the body text leaves fetch.
            return response.bodyAsText()
        }
    }
}
