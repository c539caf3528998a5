// Stand-in for the gamma signal service of the SPX 0DTE iron condor (see ServicesStandIn.kt), which cannot be reached
// here. It neither grants nor checks a licence: the key sent as bearer token is not looked at.
// Data: gamma-signal.txt, one line per trading day: DATE NET_BN HHI (NET_BN: net gamma in billions from the day's
// open interest, HHI: its concentration; - where the day had no curve).
package com.weldenor.trading.services.standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val BASELINE_DAYS = 20

/**
 * GET /gammasignal/signal?date=D&spot1000=S&spot1030=S: the day's evaluation at the two spots. netRank and hhiRank
 * are the shares of the baseline (the up to 20 days before D with a curve) below the day's figures; trade when
 * netRank > 0.7 and hhiRank > 0.3. A day without curve gets no evaluation and a reason.
 */
internal fun Route.gammaSignal(data: StandInData) {
    get("/gammasignal/signal") {
        val p = call.request.queryParameters
        val date = p["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val spot1000 = p["spot1000"]?.toDoubleOrNull()
        val spot1030 = p["spot1030"]?.toDoubleOrNull()
        if (date == null || spot1000 == null || spot1030 == null || spot1000 <= 0 || spot1030 <= 0) {
            return@get call.respondError(HttpStatusCode.BadRequest, "date, spot1000 and spot1030 are required")
        }
        val days = data.rows("gamma-signal.txt").associate { LocalDate.parse(it[0]) to (it[1].toDoubleOrNull() to it[2].toDoubleOrNull()) }
        val baseline = days.keys.filter { it < date }.sorted().takeLast(BASELINE_DAYS)
        val (netBn, hhi) = days[date] ?: (null to null)
        fun rank(value: Double?, of: List<Double>) = if (value == null || of.isEmpty()) null else of.count { it < value }.toDouble() / of.size
        val netRank = rank(netBn, baseline.mapNotNull { days.getValue(it).first })
        val hhiRank = rank(hhi, baseline.mapNotNull { days.getValue(it).second })
        call.respondJson(buildJsonObject {
            put("date", date.toString())
            if (netBn == null) {
                put("reason", if (date in days) "keine Gamma-Kurve für $date" else "kein Open Interest für $date")
            } else {
                put("oiPublishedAt", date.atTime(LocalTime(6, 30)).toInstant(TimeZone.of("America/New_York")).toString())
                putJsonObject("evaluation") {
                    put("spot1000", spot1000)
                    put("spot1030", spot1030)
                    put("netBn", netBn)
                    hhi?.let { put("hhi", it) }
                    netRank?.let { put("netRank", it) }
                    hhiRank?.let { put("hhiRank", it) }
                    val trade = netRank != null && hhiRank != null && netRank > 0.7 && hhiRank > 0.3
                    put("trade", trade)
                    put("reason", if (trade) "netRank und hhiRank über den Schwellen" else "netRank <= 0.7 oder hhiRank <= 0.3")
                }
            }
            put("baseline", JsonArray(baseline.map { d ->
                buildJsonObject { put("date", d.toString()); days.getValue(d).first?.let { put("netBn", it) } }
            }))
        })
    }
}
