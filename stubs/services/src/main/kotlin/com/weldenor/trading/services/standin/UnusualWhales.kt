// Stand-in for the Unusual Whales API (see ServicesStandIn.kt), which cannot be reached here.
// Data: market-tide.txt, the options flow of each interval: DATE TIME(New York) NET_CALL NET_PUT [OTM_NET_CALL
// OTM_NET_PUT]; the market tide answers the running totals of the day up to each interval.
// net-premium.txt: DATE TICKER ISSUE_TYPE NET_PREMIUM (ISSUE_TYPE: Common_Stock, ETF, Index or ADR).
package com.weldenor.trading.services.standin

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.math.BigDecimal
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val newYork = TimeZone.of("America/New_York")

/**
 * GET /unusualwhales/api/market/market-tide?date=D&otm_only=B: {"data": [{date, timestamp, net_call_premium,
 * net_put_premium}]}, cumulative over the day.
 * GET /unusualwhales/api/market/top-net-impact?date=D&issue_types[]=T&limit=N: {"data": [{ticker, issue_type,
 * net_premium}]}, the N tickers of the asked issue types with the highest net premium of the day.
 */
internal fun Route.unusualWhales(data: StandInData) {
    get("/unusualwhales/api/market/market-tide") {
        // The bearer token is never looked at on either route, unlike the Unusual Whales API,
        // which turns away a request without a valid key.
        val date = call.request.queryParameters["date"]?.let(LocalDate::parse)
        val otm = call.request.queryParameters["otm_only"].toBoolean()
        var calls = BigDecimal.ZERO
        var puts = BigDecimal.ZERO
        val bars = data.rows("market-tide.txt").filter { LocalDate.parse(it[0]) == date }
            .sortedBy { LocalTime.parse(it[1]) }
            .map { r ->
                calls += BigDecimal(if (otm && r.size >= 6) r[4] else r[2])
                puts += BigDecimal(if (otm && r.size >= 6) r[5] else r[3])
                buildJsonObject {
                    put("date", r[0])
                    put("timestamp", LocalDate.parse(r[0]).atTime(LocalTime.parse(r[1])).toInstant(newYork).toString())
                    put("net_call_premium", calls.toPlainString())
                    put("net_put_premium", puts.toPlainString())
                }
            }
        call.respondJson(buildJsonObject { put("data", JsonArray(bars)) })
    }
    get("/unusualwhales/api/market/top-net-impact") {
        val p = call.request.queryParameters
        val date = p["date"]?.let(LocalDate::parse)
        val types = p.getAll("issue_types[]").orEmpty().map { it.replace(' ', '_') }.toSet()
        val limit = p["limit"]?.toIntOrNull() ?: 50
        val top = data.rows("net-premium.txt")
            .filter { LocalDate.parse(it[0]) == date && (types.isEmpty() || it[2] in types) }
            .sortedByDescending { BigDecimal(it[3]) }
            .take(limit)
            .map { r ->
                buildJsonObject {
                    put("ticker", r[1])
                    put("issue_type", r[2].replace('_', ' '))
                    put("net_premium", BigDecimal(r[3]).toPlainString())
                }
            }
        call.respondJson(buildJsonObject { put("data", JsonArray(top)) })
    }
}
