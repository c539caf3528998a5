/*
 * Wraps two JSON endpoints of the EarningsWhispers site behind suspend functions: one returns
 * every company reporting on a date, the other one ticker's data. Each call builds a GET request
 * on the shared Ktor client, reads the body as a raw JSON tree, then decodes it strictly through
 * decodeWithUnknown so that unexpected fields are printed, not dropped. The decoded wire types are
 * mapped to public types via toEarningsData. The client, with its browser-like default headers and
 * optional proxy, is built once per instance and released by close.
 */
package com.weldenor.trading.earningswhispers

import com.weldenor.trading.earningswhispers.ktor.JsonEarningsData
import com.weldenor.trading.earningswhispers.ktor.SingleStockJsonEarningsData
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.appendPathSegments
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Objects

/**
 * Being a getter, it is re-read on every access: the environment variable wins, then the system
 * property, then the default host.
 */
private val BASE_URL get() = System.getenv("EARNINGS_WHISPERS_URL") ?: System.getProperty("EARNINGS_WHISPERS_URL") ?: "https://www.earningswhispers.com"

/**
 * Core client class that provides methods for retrieving earnings data from the EarningsWhispers.com website.
 *
 * @property proxyHostname Optional hostname of an HTTP proxy
 * @property proxyPort Optional port of an HTTP proxy; required if [proxyHostname] is set
 */
class EarningsWhispersClient(
    private val proxyHostname: String? = null,
    private val proxyPort: Int? = null
) : AutoCloseable {
    /**
     * Built during construction, so an invalid proxy setup fails as soon as the client is created.
     */
    internal val client = createHttpClient()

    /**
     * Retrieve a list of comprehensive earning data of all companies that announces this date.
     *
     * @param date The date from which earnings should be fetched
     * @return List of earnings data
     */
    suspend fun fetchEarnings(date: LocalDate): List<EarningsData> {
        val request = HttpRequestBuilder()
        with(request) {
            url("$BASE_URL/api/caldata")
            // Zero-padded year, month and day, e.g. 5 March 2024 becomes "20240305" and the path
            // ends in /api/caldata/20240305.
            val urlDate = "%04d%02d%02d".format(date.year, date.month.number, date.day)
            url.appendPathSegments(urlDate)
            // The Referer always names the fixed public host, even when BASE_URL is overridden.
            header("Referer", "https://www.earningswhispers.com/calendar/$urlDate")
            method = HttpMethod.Get
        }

        val response = HttpStatement(request, client).execute()

        // Strict decoding here lets decodeWithUnknown report fields the wire types lack, while the
        // content negotiation below only parses the raw tree.
        val json = Json { ignoreUnknownKeys = false }
        // The body must be a JSON array; each element is decoded separately and its unknown fields
        // are logged before mapping.
        return response.body<JsonElement>().jsonArray
            .map { decodeWithUnknown(json, JsonEarningsData.serializer(), it) }
            .map { (data, unknown) ->
                if (unknown.isNotEmpty()) {
                    println("Unknown fields: $unknown")
                }
                data.toEarningsData()
            }
    }

    /**
     * Retrieve earnings data of one single ticker.
     *
     * @param ticker The ticker for which the data should be fetched
     * @return SingleStockEarningsData
     * @throws TickerNotFound if the server answers with no content
     */
    suspend fun fetchEarnings(ticker: String): SingleStockEarningsData {
        val request = HttpRequestBuilder()
        with(request) {
            url("$BASE_URL/api/getstocksdata")
            url.appendPathSegments(ticker)
            header("Referer", "https://www.earningswhispers.com/calendar/$ticker")
            method = HttpMethod.Get
        }

        val response = HttpStatement(request, client).execute()

        // HTTP 204 is the only status treated as an unknown ticker; other statuses proceed to
        // decoding.
        if (response.status.value == 204) {
            throw TickerNotFound()
        }

        val json = Json { ignoreUnknownKeys = false }
        val (data, unknown) = decodeWithUnknown(
            json,
            SingleStockJsonEarningsData.serializer(),
            response.body<JsonElement>().jsonObject
        )
        if (unknown.isNotEmpty()) {
            println("Unknown fields: $unknown")
        }

        return data.toEarningsData()
    }

    /**
     * Every request gets these headers via defaultRequest; the engine block sets a proxy only when
     * a hostname is given.
     */
    private fun createHttpClient(): HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(
                Json {
                    ignoreUnknownKeys = true
                }
            )
        }

        defaultRequest {
            header(HttpHeaders.UserAgent, "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:143.0) Gecko/20100101 Firefox/143.0'")
            header(HttpHeaders.Accept, "application/json, text/javascript, */*; q=0.01")
            header(HttpHeaders.AcceptLanguage, "de,en-US;q=0.7,en;q=0.3")
            header(HttpHeaders.AcceptEncoding, "gzip, deflate")
            header("X-Requested-With", "XMLHttpRequest")
            header(HttpHeaders.Connection, "keep-alive")
            header(HttpHeaders.Cookie, ".AspNet.Consent=yes; hidenonconfirmed=0; showlistview=0; Advert=caldl; .AspNetCore.Antiforgery.gLLQ8_-gK9o=<ANTIFORGERY_TOKEN_1>; .AspNetCore.Antiforgery.zm5DhoRZnZE=<ANTIFORGERY_TOKEN_2>")
            header("Sec-Fetch-Dest", "empty")
            header("Sec-Fetch-Mode", "cors")
            header("Sec-Fetch-Site", "same-origin")
            header("TE", "trailers")
        }

        engine {
            if (proxyHostname != null) {
                // Throws a NullPointerException carrying this message during construction; a port
                // without a hostname is ignored.
                Objects.requireNonNull(proxyPort) { "proxyPort must be set if proxyHostname is set" }
                proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHostname, proxyPort!!))
            }
        }
    }

    /**
     * Closes the shared HTTP client, so no fetch should run on this instance afterwards.
     */
    override fun close() = client.close()
}
