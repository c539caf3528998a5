// Stand-in for the IB Flex web service (see ServicesStandIn.kt), which cannot be reached here.
// Data: flex-queries.txt, one line per query: TOKEN QUERY_ID STATEMENT_FILE; the statement file is a Flex activity
// statement (FlexQueryResponse XML) in the data folder.
// SendRequest checks token and query and hands out a reference code; GetStatement answers the statement of the
// reference, stamped with the time of the request. Errors get the service's status answer (code and message).
package com.weldenor.trading.services.standin

import io.ktor.http.ContentType
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import java.time.ZonedDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class FlexService(private val data: StandInData) {

    private data class Query(val token: String, val queryId: String, val statementFile: String)

    /** Reference codes handed out, with the query they stand for. */
    private val references = ConcurrentHashMap<String, Query>()
    private val nextReference = AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 10)

    private fun queries() = data.rows("flex-queries.txt").map { Query(it[0], it[1], it[2]) }

    fun routes(route: Route) = with(route) {
        // SendRequest?t=TOKEN&q=QUERY_ID&v=3
        get("/flex/FlexStatementService.SendRequest") {
            val token = call.request.queryParameters["t"].orEmpty()
            val queryId = call.request.queryParameters["q"].orEmpty()
            val ofToken = queries().filter { it.token == token }
            val query = ofToken.firstOrNull { it.queryId == queryId }
            when {
                ofToken.isEmpty() -> call.status(fail(1015, "Token is invalid."))
                query == null -> call.status(fail(1014, "Query is invalid."))
                else -> {
                    val reference = nextReference.incrementAndGet().toString()
                    references[reference] = query
                    val url = "http://${call.request.host()}:${call.request.port()}/flex/FlexStatementService.GetStatement"
                    call.status("<Status>Success</Status>\n<ReferenceCode>$reference</ReferenceCode>\n<Url>$url</Url>")
                }
            }
        }
        // GetStatement?q=REFERENCE&t=TOKEN&v=3
        get("/flex/FlexStatementService.GetStatement") {
            val token = call.request.queryParameters["t"].orEmpty()
            val query = references[call.request.queryParameters["q"].orEmpty()]
            val statement = query?.let { data.text(it.statementFile) }
            when {
                query == null -> call.status(fail(1017, "Reference code is invalid."))
                query.token != token -> call.status(fail(1015, "Token is invalid."))
                statement == null -> call.status(fail(1003, "Statement is not available."))
                else -> call.respondText(
                    statement.replace(Regex("whenGenerated=\"[^\"]*\""), "whenGenerated=\"${now("yyyyMMdd;HHmmss")}\""),
                    ContentType.Text.Xml,
                )
            }
        }
    }

    private fun fail(code: Int, message: String) =
        "<Status>Fail</Status>\n<ErrorCode>$code</ErrorCode>\n<ErrorMessage>$message</ErrorMessage>"

    private suspend fun RoutingCall.status(body: String) = respondText(
        "<FlexStatementResponse timestamp='${now("dd MMMM, yyyy hh:mm a z")}'>\n$body\n</FlexStatementResponse>\n",
        ContentType.Text.Xml,
    )

    private fun now(pattern: String) =
        ZonedDateTime.now(ZoneId.of("America/New_York")).format(DateTimeFormatter.ofPattern(pattern, Locale.US))
}
