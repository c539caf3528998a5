// Stand-in for the Unusual Whales API client (com.l4am.trading.unusualwhales), outside code that cannot be had
// here (not on Maven Central). It asks the service at the config's baseUrl (the services stand-in in stubs/services
// where UNUSUAL_WHALES_URL points at it) and maps the answers to the model types; a request that fails or gets
// no success answer throws UnusualWhalesException.
package com.l4am.trading.unusualwhales

import com.l4am.trading.unusualwhales.model.enums.IssueType
import com.l4am.trading.unusualwhales.model.market.MarketTideEntry
import com.l4am.trading.unusualwhales.model.market.TopNetImpactEntry
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A request to the Unusual Whales service failed. */
class UnusualWhalesException(message: String) : IOException(message)

/** Client of the Unusual Whales API; only the members the program calls. */
class UnusualWhalesClient private constructor(val config: UnusualWhalesConfig) : AutoCloseable {

    private val http = HttpClient(CIO)

    /** The market endpoints. */
    val market: MarketApi = MarketApi()

    inner class MarketApi {
        /** The market tide of [date] (net call and put premium over the day); [otm]: out-of-the-money flow only. */
        suspend fun marketTide(date: LocalDate, otm: Boolean): List<MarketTideEntry> =
            data("market tide $date", "api/market/market-tide", "date" to date, "otm_only" to otm).map {
                MarketTideEntry(
                    timestamp = Instant.parse(it.string("timestamp")),
                    netCallPremium = it.string("net_call_premium").toDouble(),
                    netPutPremium = it.string("net_put_premium").toDouble(),
                )
            }

        /** The [limit] tickers of [issueTypes] with the highest net premium impact on [date]. */
        suspend fun topNetImpact(date: LocalDate, issueTypes: List<IssueType>, limit: Int): List<TopNetImpactEntry> =
            data(
                "top net impact $date", "api/market/top-net-impact", "date" to date, "limit" to limit,
                *issueTypes.map { "issue_types[]" to it.apiName }.toTypedArray(),
            ).map { TopNetImpactEntry(ticker = it.string("ticker"), netPremium = it.string("net_premium").toDouble()) }
    }

    /** The "data" list of the answer to GET [path] with [parameters]. */
    private suspend fun data(what: String, path: String, vararg parameters: Pair<String, Any>): List<JsonObject> {
        val text = try {
            val response = http.get("${config.baseUrl.trimEnd('/')}/$path") {
                bearerAuth(config.token)
                parameters.forEach { (name, value) -> parameter(name, value) }
            }
            if (!response.status.isSuccess()) throw UnusualWhalesException("Unusual Whales answers ${response.status} ($what)")
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: UnusualWhalesException) {
            throw e
        } catch (e: Exception) {
            throw UnusualWhalesException("Unusual Whales is not reachable ($what): ${e.message}")
        }
        return Json.parseToJsonElement(text).jsonObject.getValue("data").jsonArray.map { it.jsonObject }
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    private val IssueType.apiName
        get() = when (this) {
            IssueType.COMMON_STOCK -> "Common Stock"
            IssueType.ETF -> "ETF"
            IssueType.INDEX -> "Index"
            IssueType.ADR -> "ADR"
        }

    override fun close() = http.close()

    companion object {
        fun create(config: UnusualWhalesConfig): UnusualWhalesClient = UnusualWhalesClient(config)
    }
}
