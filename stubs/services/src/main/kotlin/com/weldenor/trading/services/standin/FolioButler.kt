// Stand-in for the FolioButler folio service of EGS (see ServicesStandIn.kt), which cannot be reached here. It neither
// grants nor checks a licence: the key the program sends as bearer token is not looked at.
// Data: folios.txt, one line per position or order signal of a folio:
// FOLIO IB_ACCOUNT LASTCLOSE position|order ASSET AMOUNT STRATEGY_ID SIGNAL_PRICE [ORDER_TYPE [LIMIT_PRICE]]
// (ASSET as SYMBOL_SECTYPE_CURRENCY, IB_ACCOUNT - for none).
package com.weldenor.trading.services.standin

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The last weekday before [day]: the close a folio must have been computed on to be up to date. */
internal fun lastCloseBefore(day: LocalDate): LocalDate {
    var d = day.minus(1, DateTimeUnit.DAY)
    while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) d = d.minus(1, DateTimeUnit.DAY)
    return d
}

/**
 * GET /foliobutler/api/v1/folios: {"data": {FOLIO: {ib_sync, ib_account, lastclose, uptodate, positions, orders}}};
 * idealpercentage is a position's share of the folio's value (amount x signal price), an order's the share the
 * folio holds of its asset after the order ((position amount + order amount) x signal price), uptodate whether
 * lastclose is the last weekday before [today].
 */
internal fun Route.folioButler(data: StandInData, today: () -> LocalDate) {
    get("/foliobutler/api/v1/folios") {
        val folios = data.rows("folios.txt").groupBy { it[0] }
        call.respondJson(buildJsonObject {
            putJsonObject("data") {
                folios.forEach { (name, rows) ->
                    val value = rows.sumOf { it[5].toDouble() * it[7].toDouble() }
                    val lastClose = rows.maxOf { LocalDate.parse(it[2]) }
                    fun entry(r: List<String>) = buildJsonObject {
                        // what the folio holds of the asset with this entry: an order adds to the position
                        val held = r[5].toDouble() + if (r[3] == "order") rows.filter { it[3] == "position" && it[4] == r[4] }.sumOf { it[5].toDouble() } else 0.0
                        put("amount", r[5].toDouble())
                        put("strategy_id", r[6].toInt())
                        put("idealpercentage", if (value == 0.0) 0.0 else Math.round(held * r[7].toDouble() / value * 10_000) / 100.0)
                        if (r[3] == "order") {
                            put("ordertype", r.getOrElse(8) { "MKT" })
                            r.getOrNull(9)?.let { put("limitPrice", it.toDouble()) }
                            put("lastprice", r[7].toDouble())
                        } else {
                            put("signalprice", r[7].toDouble())
                            put("currency", r[4].substringAfterLast('_'))
                            put("secType", r[4].split('_').getOrElse(1) { "STK" })
                        }
                    }
                    putJsonObject(name) {
                        val account = rows.first()[1].takeIf { it != "-" }
                        put("ib_sync", account != null)
                        account?.let { put("ib_account", it) }
                        put("lastclose", lastClose.toString())
                        put("uptodate", lastClose >= lastCloseBefore(today()))
                        putJsonObject("positions") { rows.filter { it[3] == "position" }.forEach { put(it[4], entry(it)) } }
                        putJsonObject("orders") { rows.filter { it[3] == "order" }.forEach { put(it[4], entry(it)) } }
                    }
                }
            }
        })
    }
}
