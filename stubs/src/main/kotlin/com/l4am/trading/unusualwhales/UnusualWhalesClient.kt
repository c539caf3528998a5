// Stand-in for the Unusual Whales API client (com.l4am.trading.unusualwhales), outside code that cannot be had
// here (not on Maven Central). The Unusual Whales service cannot be reached from here either, so every request
// fails with UnusualWhalesException, as the real client does when the service does not answer.
package com.l4am.trading.unusualwhales

import com.l4am.trading.unusualwhales.model.enums.IssueType
import com.l4am.trading.unusualwhales.model.market.MarketTideEntry
import com.l4am.trading.unusualwhales.model.market.TopNetImpactEntry
import java.io.IOException
import kotlinx.datetime.LocalDate

/** A request to the Unusual Whales service failed. */
class UnusualWhalesException(message: String) : IOException(message)

/** Client of the Unusual Whales API; only the members the program calls. */
class UnusualWhalesClient private constructor(val config: UnusualWhalesConfig) : AutoCloseable {

    /** The market endpoints. */
    val market: MarketApi = MarketApi()

    inner class MarketApi {
        /** The market tide of [date] (net call and put premium over the day); [otm]: out-of-the-money flow only. */
        suspend fun marketTide(date: LocalDate, otm: Boolean): List<MarketTideEntry> = unreachable("market tide $date")

        /** The [limit] tickers of [issueTypes] with the highest net premium impact on [date]. */
        suspend fun topNetImpact(date: LocalDate, issueTypes: List<IssueType>, limit: Int): List<TopNetImpactEntry> =
            unreachable("top net impact $date")
    }

    override fun close() = Unit

    private fun unreachable(what: String): Nothing =
        throw UnusualWhalesException("Unusual Whales is not reachable ($what)")

    companion object {
        fun create(config: UnusualWhalesConfig): UnusualWhalesClient = UnusualWhalesClient(config)
    }
}
