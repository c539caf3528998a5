// Stand-in for the Frankfurter v2 FX rates service (see ServicesStandIn.kt), which cannot be reached here.
// Data: rates.txt, one line per day with the euro rates of that day: DATE CUR RATE [CUR RATE]...
// (1 EUR = RATE CUR). Rates for any base are crossed from these.
package com.weldenor.trading.services.standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.math.BigDecimal
import java.math.MathContext
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Euro rates by day, from rates.txt. */
private fun StandInData.euroRates(): Map<LocalDate, Map<String, BigDecimal>> =
    rows("rates.txt").associate { r ->
        LocalDate.parse(r[0]) to (r.drop(1).chunked(2).associate { (cur, rate) -> cur to BigDecimal(rate) } + ("EUR" to BigDecimal.ONE))
    }.toSortedMap()

/**
 * GET /frankfurter/v2/rates?base=B[&date=D | &from=F&to=T][&quotes=A,B]: a list of {date, base, quote, rate}.
 * Without date or range: the latest day of the data; with date: that day or the last day before it (no rates on
 * days without fixing); with from/to: every day of the range that has rates.
 */
internal fun Route.frankfurter(data: StandInData) {
    get("/frankfurter/v2/rates") {
        val p = call.request.queryParameters
        val base = p["base"] ?: "EUR"
        val quotes = p["quotes"]?.split(',')?.toSet()
        val byDay = data.euroRates()
        val days = try {
            val from = p["from"]?.let(LocalDate::parse)
            val to = p["to"]?.let(LocalDate::parse)
            val date = p["date"]?.let(LocalDate::parse)
            when {
                from != null || to != null -> byDay.keys.filter { (from == null || it >= from) && (to == null || it <= to) }
                date != null -> listOfNotNull(byDay.keys.lastOrNull { it <= date })
                else -> listOfNotNull(byDay.keys.lastOrNull())
            }
        } catch (e: IllegalArgumentException) {
            return@get call.respondError(HttpStatusCode.UnprocessableEntity, "invalid date: ${e.message}")
        }
        if (byDay.values.none { base in it }) return@get call.respondError(HttpStatusCode.NotFound, "unknown currency $base")
        val rates = days.flatMap { day ->
            val eur = byDay.getValue(day)
            val baseRate = eur[base] ?: return@flatMap emptyList()
            eur.filterKeys { it != base && (quotes == null || it in quotes) }.map { (quote, rate) ->
                buildJsonObject {
                    put("date", day.toString())
                    put("base", base)
                    put("quote", quote)
                    put("rate", JsonPrimitive(rate.divide(baseRate, MathContext(10)).stripTrailingZeros()))
                }
            }
        }
        call.respondJson(JsonArray(rates))
    }
}
