// Stand-in for the pre-earnings screening service (see ServicesStandIn.kt), which cannot be reached here. It neither
// grants nor checks a licence: the key sent as bearer token is not looked at.
// Data: pre-earnings.txt, one line per screened S&P 500 stock with a known report date:
// TICKER REPORT_DATE REPORT_TIME(bmo|amc) STREET_MEAN_EST EXPECTED_MOVE_% SECTOR MARKETCAP CLOSE IV_RAMP_AVG IV_RAMP_EVENTS
package com.weldenor.trading.services.standin

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock

/**
 * GET /preearnings/screening: referenceDate is [today]; shortExpiryFriday the first Friday a week or more after it,
 * longExpiryFriday three weeks after that; the candidates are the stocks reporting after the short and before the
 * long expiry Friday, by report date.
 */
internal fun Route.preEarnings(data: StandInData, today: () -> LocalDate) {
    get("/preearnings/screening") {
        val reference = today()
        var short = reference.plus(7, DateTimeUnit.DAY)
        while (short.dayOfWeek != DayOfWeek.FRIDAY) short = short.plus(1, DateTimeUnit.DAY)
        val long = short.plus(21, DateTimeUnit.DAY)
        val rows = data.rows("pre-earnings.txt")
        val candidates = rows.filter { LocalDate.parse(it[1]).let { d -> d > short && d < long } }
            .sortedBy { LocalDate.parse(it[1]) }
            .map { r ->
                buildJsonObject {
                    put("ticker", r[0])
                    put("reportDate", r[1])
                    put("reportTime", r[2])
                    put("source", "stand-in")
                    put("streetMeanEst", r[3])
                    put("expectedMovePerc", r[4])
                    put("sector", r[5].replace('_', ' '))
                    put("marketcap", r[6].toDouble())
                    put("close", r[7].toDouble())
                    put("longIvRampAvg", r[8].toDouble())
                    put("longIvRampEvents", r[9].toInt())
                }
            }
        call.respondJson(buildJsonObject {
            put("computedAt", Clock.System.now().toString())
            put("referenceDate", reference.toString())
            put("shortExpiryFriday", short.toString())
            put("longExpiryFriday", long.toString())
            put("sp500Count", rows.size)
            put("candidates", JsonArray(candidates))
        })
    }
}
