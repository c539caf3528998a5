// Stand-in for the outside data services (see ServicesStandIn.kt): the data files it answers from.
package com.weldenor.trading.services.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import java.io.File
import kotlinx.serialization.json.JsonElement

/** The files in [dir], read again on every call; a missing file holds no data. */
class StandInData(val dir: File) {
    fun file(name: String) = File(dir, name)

    fun text(name: String): String? = file(name).takeIf { it.isFile }?.readText()

    /** The lines of [name] split at white space; blank lines and lines starting with '#' are left out. */
    fun rows(name: String): List<List<String>> =
        text(name).orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(Regex("\\s+")) }
}

internal suspend fun RoutingCall.respondJson(json: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(json.toString(), ContentType.Application.Json, status)

internal suspend fun RoutingCall.respondError(status: HttpStatusCode, message: String) =
    respondText("""{"error":"${message.replace("\"", "'")}"}""", ContentType.Application.Json, status)
