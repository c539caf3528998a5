// Stand-in for the Earnings Whispers calendar API (see ServicesStandIn.kt), which cannot be reached here.
// Data: earnings.txt, one line per report: DATE TICKER RELEASE CONFIRMED EPS_TIME EST_EPS COMPANY NAME...
// RELEASE: BMO (before market), DMH (during market), AMC (after market) or - (unknown); CONFIRMED: the day the date
// was confirmed, or - ; EPS_TIME: HH:MM New York, or - ; EST_EPS: the estimate, or - .
package com.weldenor.trading.services.standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private data class Report(
    val date: LocalDate, val ticker: String, val release: Int, val confirmed: LocalDate?, val epsTime: LocalTime?,
    val estEps: Double?, val company: String,
)

private fun StandInData.reports() = rows("earnings.txt").map { r ->
    Report(
        date = LocalDate.parse(r[0]),
        ticker = r[1],
        release = when (r[2]) { "BMO" -> 1; "DMH" -> 2; "AMC" -> 3; else -> 0 },
        confirmed = r[3].takeIf { it != "-" }?.let(LocalDate::parse),
        epsTime = r[4].takeIf { it != "-" }?.let(LocalTime::parse),
        estEps = r[5].toDoubleOrNull(),
        company = r.drop(6).joinToString(" "),
    )
}

private fun Report.confirmDate() = confirmed?.atTime(epsTime ?: LocalTime(0, 0))?.toString()

/**
 * GET /earningswhispers/api/caldata/YYYYMMDD: the reports of that day (total: the number of reports that day).
 * GET /earningswhispers/api/getstocksdata/TICKER: the ticker's next report from [today] on (or its last), with
 * the report before it; 204 for a ticker the data does not hold.
 */
internal fun Route.earningsWhispers(data: StandInData, today: () -> LocalDate) {
    get("/earningswhispers/api/caldata/{day}") {
        val day = call.parameters["day"]!!.let { runCatching { LocalDate.parse(it, LocalDate.Formats.ISO_BASIC) }.getOrNull() }
            ?: return@get call.respondError(HttpStatusCode.BadRequest, "invalid date")
        val ofDay = data.reports().filter { it.date == day }
        call.respondJson(JsonArray(ofDay.map { r ->
            buildJsonObject {
                put("ticker", r.ticker)
                put("company", r.company)
                put("total", ofDay.size)
                put("nextEPSDate", r.date.atTime(0, 0).toString() + ":00")
                put("releaseTime", r.release)
                r.confirmDate()?.let { put("confirmDate", "$it:00") }
                r.epsTime?.let { put("epsTime", "${r.date.atTime(it)}:00") }
                r.estEps?.let { put("q1EstEPS", it) }
            }
        }))
    }
    get("/earningswhispers/api/getstocksdata/{ticker}") {
        val ofTicker = data.reports().filter { it.ticker.equals(call.parameters["ticker"], ignoreCase = true) }.sortedBy { it.date }
        val next = ofTicker.firstOrNull { it.date >= today() } ?: ofTicker.lastOrNull()
            ?: return@get call.respond(HttpStatusCode.NoContent)
        val last = ofTicker.lastOrNull { it.date < next.date }
        call.respondJson(JsonObject(buildJsonObject {
            put("ticker", next.ticker)
            put("company", next.company)
            put("description", "${next.company} reports on ${next.date}")
            put("nextEPSDate", next.date.atTime(0, 0).toString() + ":00")
            put("releaseTime", next.release)
            next.confirmDate()?.let { put("confirmDate", "$it:00") }
            last?.let { put("lastEPSTime", "${it.date.atTime(it.epsTime ?: LocalTime(0, 0))}:00") }
        }))
    }
}
