/*
 * Wraps the optionstrat.com web API in a session-aware Ktor client. Login stores the Set-Cookie
 * values returned by the session endpoint, and the account calls then replay them as a single
 * Cookie header. That cookie list is the only mutable state: isLoggedIn, logout and
 * encodedCookiesAsString read it, and a string from encodedCookiesAsString can be passed back to
 * login to restore a session. Any 4xx response surfaces as UnauthenticatedException. Callers log
 * in, use the group, strategy, underlying and export calls, then log out and close, which
 * useAndLogout does in that order.
 */
package com.weldenor.trading.optionstrat.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.headers
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMessageBuilder
import io.ktor.http.contentType
import io.ktor.http.parameters
import io.ktor.http.parseServerSetCookieHeader
import io.ktor.http.renderCookieHeader
import io.ktor.http.renderSetCookieHeader
import io.ktor.http.setCookie
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The engine passed in is owned by this client: close shuts it down together with the HttpClient,
 * so it cannot be reused afterwards.
 */
class OptionStratHttpClient(
    private val engine: HttpClientEngine = platformHttpEngine()
) : AutoCloseable {

    class UnauthenticatedException(cause: Throwable) : Exception(cause)

    /**
     * Session cookies; an empty list is what isLoggedIn treats as logged out.
     */
    private val optionStratCookies: MutableList<Cookie> = mutableListOf()
    val isLoggedIn get() = optionStratCookies.isNotEmpty()
    private val client: HttpClient = HttpClient(engine) {
        /**
         * With expectSuccess every non-2xx status throws; the validator below turns each 4xx
         * (ClientRequestException) into UnauthenticatedException and lets other failures, such as
         * 5xx, propagate unchanged.
         */
        expectSuccess = true
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        /**
         * Relative paths such as "api/session" resolve against this base URL, and every request
         * also gets the fixed browser-style headers.
         */
        defaultRequest {
            url("https://optionstrat.com/")
            headers { this@defaultRequest.addDefaultBrowserHeaders() }
        }
        HttpResponseValidator {
            handleResponseExceptionWithRequest { exception, _ ->
                if (exception is ClientRequestException) throw UnauthenticatedException(exception)
            }
        }
    }

    suspend fun login(email: String, password: String, encodedAuthCookies: String? = null) {
        encodedAuthCookies?.let { setCookiesFromString(it) }
        // The && short-circuits, so no probe is sent without stored cookies; with cookies, a 4xx
        // from the account endpoint leads to a fresh login, while any other error propagates out
        // of login.
        val loggedIn = isLoggedIn && try {
            client.prepareGet("api/strategy/account") {
                addOptionStratCookies()
            }.execute()
            true
        } catch (e: UnauthenticatedException) {
            false
        }
        if (loggedIn) return

        client.preparePost("api/session") {
            @Serializable
            data class LoginData(val email: String, val password: String)

            contentType(ContentType.Application.Json)
            setBody(LoginData(email, password))
        }.execute().also {
            // Replaces rather than merges, so restored or stale cookies are dropped; cookies whose
            // value is empty are not kept.
            optionStratCookies.clear()
            optionStratCookies.addAll(
                it.setCookie().filter { it.value.isNotEmpty() }
            )
        }
    }

    /**
     * Each cookie rendered in Set-Cookie form and joined with SPLITTER, the format
     * setCookiesFromString splits back apart.
     */
    val encodedCookiesAsString: String
        get() = optionStratCookies.joinToString(SPLITTER) { renderSetCookieHeader(it) }

    /**
     * Appends without clearing, so restoring into a client that already holds cookies keeps the
     * old ones too.
     */
    private fun setCookiesFromString(cookies: String) {
        cookies.split(SPLITTER.toRegex())
            .forEach { optionStratCookies.add(parseServerSetCookieHeader(it)) }
    }

    suspend fun logout() {
        // Throws IllegalArgumentException without a session; cookies are cleared only after the
        // DELETE succeeds, so a failed request leaves isLoggedIn true.
        require(optionStratCookies.isNotEmpty())
        client.prepareDelete("api/session") {
            contentType(ContentType.Application.Json)
            setBody("{}")
            addOptionStratCookies()
        }.execute()
        optionStratCookies.clear()
    }

    /**
     * Uses the same endpoint that login probes, decoding its body as a list of groups.
     */
    suspend fun getGroups(): List<Group> {
        // Die Gruppe mit der Null-UUID wird ausgeblendet.
        return client.prepareGet("api/strategy/account") {
            addOptionStratCookies()
        }.execute().body<List<Group>>().filter { it.uuid != "00000000-0000-0000-0000-000000000000" }
    }

    @OptIn(ExperimentalUuidApi::class)
    suspend fun addGroup(name: String): Group {
        // The UUID is chosen locally and that local object is returned; the server's response body
        // is never read.
        val group = Group(name, Uuid.random().toString())
        client.preparePost("api/strategy/account") {
            addOptionStratCookies()
            contentType(ContentType.Application.Json)
            setBody(group)
        }.execute()
        return group
    }

    suspend fun deleteGroup(group: Group) {
        client.prepareDelete("api/strategy/account/${group.uuid}") {
            addOptionStratCookies()
        }.execute()
    }

    suspend fun renameGroup(group: Group, newName: String) {
        client.preparePut("api/strategy/account/${group.uuid}/name") {
            addOptionStratCookies()
            contentType(ContentType.Application.Json)
            setBody(group.copy(name = newName))
        }.execute().body<Group>().run {
            // The server's reply must equal the group as passed in, under its new name. Otherwise
            // this throws IllegalArgumentException after the rename request has already been sent.
            require(this == group.copy(name = newName))
        }
    }

    suspend fun selectGroup(group: Group) {
        client.prepareGet("api/strategy") {
            addOptionStratCookies()
            // The group goes in the account query parameter next to fixed sort, tab and page
            // values; only the response status is used, printed to standard output.
            url.parameters.appendAll(
                parameters {
                    append("sort", "2")
                    append("tab", "0")
                    append("page", "1")
                    append("account", group.uuid)
                }
            )
        }.execute().status.also(::println)
    }

    /**
     * Löst einen **OptionsStrat-Shortlink** auf und parst die zurückgelieferte Seite
     * (siehe [SharedStrategyParser]).
     *
     * @param codeOderLink reiner Codeteil (`"fHqCFxJGeP"`) oder ein Link, dessen letzter Pfadteil der Code ist.
     *   Build-URLs (`https://optionstrat.com/build/...`) sind hier **nicht** erlaubt – die löst
     *   `OptionStratUrlParser` auf. Wird ein solcher Link oder kein gültiger Code erkannt, bricht der
     *   Aufruf mit [IllegalArgumentException] ab.
     */
    suspend fun getSharedStrategy(codeOderLink: String): SharedStrategyParser.GeteilteStrategie {
        require("/build/" !in codeOderLink) {
            "Build-URLs parst OptionStratUrlParser, nicht der Shortlink-Resolver: »$codeOderLink«"
        }
        val code = codeOderLink.trim().removeSuffix("/").substringAfterLast('/')
        require(SHORTLINK_CODE_MUSTER.matches(code)) {
            "Kein Shortlink-Code: »$codeOderLink«"
        }
        // Fetched relative to the base URL without session cookies, read as the page's raw text.
        val seite = client.prepareGet(code).execute().body<String>()
        return SharedStrategyParser.parse(seite)
    }

    suspend fun getUnderlyings(): List<Underlying> {
        return client.prepareGet("api/underlyings") {
            addOptionStratCookies()
        }.execute().body<List<Underlying>>()
    }

    companion object {
        private const val SPLITTER = "########"

        /** Muster eines OptionsStrat-Shortlink-Codes. */
        private val SHORTLINK_CODE_MUSTER = Regex("[A-Za-z0-9]+")

        /**
         * Creates a client on the default engine and runs block; finally logs out only if a
         * session exists, and use still closes client and engine if logout throws.
         */
        suspend fun <RESULT> useAndLogout(block: suspend OptionStratHttpClient.() -> RESULT): RESULT {
            val optionStrat = OptionStratHttpClient()
            try {
                return block(optionStrat)
            } finally {
                optionStrat.use {
                    if (it.isLoggedIn) it.logout()
                }
            }
        }
    }

    /**
     * The body is read inside execute's block, so the whole file is held as bytes before the
     * response is released; the export always uses the Europe/Berlin timezone.
     */
    suspend fun exportExcelFile(
        sorting: Sorting = Sorting.SYMBOL,
        activeOrExpired: ActiveExpiredClosed = ActiveExpiredClosed.ACTIVE
    ): ByteArray = client.preparePost("api/strategy/export") {
        @Serializable
        data class ExportConfiguration(val tab: Int, val sort: Int, val timezone: String)

        addOptionStratCookies()
        contentType(ContentType.Application.Json)
        setBody(
            ExportConfiguration(activeOrExpired.code, sorting.code, "Europe/Berlin")
        )
    }.execute { it.body<ByteArray>() }

    override fun close() {
        client.close()
        engine.close()
    }

    /**
     * Builds one Cookie header: the first cookie is appended and each later one joined with "; ",
     * so cookies a=1 and b=2 give "a=1; b=2"; with no cookies no header is added.
     */
    private fun HttpMessageBuilder.addOptionStratCookies() {
        optionStratCookies.forEach {
            val renderedCookie = renderCookieHeader(it)
            if (!headers.contains(HttpHeaders.Cookie)) {
                headers.append(HttpHeaders.Cookie, renderedCookie)
            } else {
                headers[HttpHeaders.Cookie] = headers[HttpHeaders.Cookie] + "; " + renderedCookie
            }
        }
    }

    /**
     * Called from defaultRequest, so these headers go out with every request, including the
     * shortlink fetch.
     */
    private fun HttpMessageBuilder.addDefaultBrowserHeaders() {
        headers {
            append(HttpHeaders.Host, "optionstrat.com")
            append(
                HttpHeaders.UserAgent,
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:109.0) Gecko/20100101 Firefox/115.0"
            )
            append(HttpHeaders.Accept, "*/*")
            append(HttpHeaders.AcceptLanguage, "de,en;q=0.7,en-US;q=0.3")
            append(HttpHeaders.Referrer, "https://optionstrat.com/")
            append("x-version", "1.7")
            append("x-source", "0")
            append(HttpHeaders.Origin, "https://optionstrat.com")
            append("sec-fetch-dest", "empty")
            append("sec-fetch-mode", "cors")
            append("sec-fetch-site", "same-origin")
            append(HttpHeaders.TE, "trailers")
        }
    }
}
