package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.observe.Objective
import com.weldenor.trading.common.observe.SearchResult
import com.weldenor.trading.common.observe.TrackState
import com.weldenor.trading.common.observe.childFlowObservable
import com.weldenor.trading.common.observe.gridRange
import com.weldenor.trading.common.observe.gridSearch
import com.weldenor.trading.common.observe.gridTrack
import com.weldenor.trading.common.toDouble
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow


/**
 * Standardwerte der Broker-Suchen: Abstand zwischen den Beobachtungen, Gesamtzeit der Suche
 * und Beobachtungsbudget.
 */
internal val BROKER_SETTLE = 2.seconds
internal val BROKER_TIMEOUT = 30.seconds
/**
 * The budget caps how many candidates a search observes; the settle and timeout values bound each
 * wait.
 */
internal const val BROKER_BUDGET = 16

/**
 * Kandidatensuche über Live-Daten ([gridSearch]): [subscribe] abonniert pro Kandidat einen
 * Datenfluss, [value] liest daraus den Wert (null = nicht bewertbar).
 *
 * Ein Abo ohne Marktdaten ([MarketDataNotAvailableException]) wird gemerkt und geworfen, wenn die
 * Suche ohne Ergebnis endet; andere Abbrüche bleiben ein Loch in der Suche.
 */
private suspend fun <W> findOption(
    candidates: List<Option>,
    target: Double,
    within: ClosedRange<Double>?,
    budget: Int,
    settle: Duration,
    timeout: Duration,
    what: String,
    subscribe: (Option) -> Flow<W>,
    value: (W) -> Double?,
): SearchResult<Option>? {
    // An empty list returns null before any subscription is made, so no exception can be thrown
    // for it.
    if (candidates.isEmpty()) return null
    // Erster Abbruch wegen fehlender Marktdaten; wird geworfen, wenn die Suche kein Ergebnis liefert.
    var missingData: MarketDataNotAvailableException? = null
    // The handler runs once for each failed child subscription, so missingData is set from those
    // callbacks while the search is running.
    val observable = childFlowObservable<Option, W>({ candidate, cause ->
        if (cause is MarketDataNotAvailableException) {
            // Only the first missing-data cause is kept, so the message thrown reflects the
            // earliest subscription that had no market data, not the last one.
            if (missingData == null) missingData = cause
            // The explicit Unit keeps both branches of the if as Unit, so the lambda's type does
            // not depend on the assignment expression.
            Unit
        } else {
            // Other causes are only logged; the search carries on with the remaining candidates.
            logger.warn(cause) { "$what-Abo für ${candidate.symbol} abgebrochen — Kandidat bleibt ein Loch in der Suche" }
        }
    }, subscribe = subscribe)

    // Each candidate watches only its own flow (observationsOf gives a single-element set), so one
    // candidate's values never rate another.
    val result = gridSearch(
        view = candidates,
        objective = Objective.Target(target, within = within),
        observable = observable,
        budget = budget,
        settle = settle,
        timeout = timeout,
        observationsOf = { setOf(it) },
        evaluate = { candidate, snapshot -> snapshot[candidate]?.let(value) },
    )
    // A null result means no candidate could be rated before the timeout.
    if (result == null) {
        logger.info {
            "$what-Suche (Ziel $target, ${candidates.size} Kandidaten): " +
                "kein bewertbarer Kandidat bis Timeout $timeout" +
                (missingData?.let { " — ${it.message}" } ?: "")
        }
        // Only a missing-data failure becomes an exception here; if every failure was some other
        // cancellation, the caller just gets null and the warnings in the log.
        missingData?.let { throw it }
    } else logger.info {
        "$what-Suche (Ziel $target, ${candidates.size} Kandidaten): " +
            "${result.best.symbol} = ${result.value}, ${result.confidence}, " +
            "${result.rounds} Runden, ${result.observations} Beobachtungen"
    }
    return result
}

/**
 * Sucht unter [candidates] die Option, deren Kurs ([IPriceManager.getOptionPriceFlow]) [target]
 * am besten trifft.
 */
suspend fun findOptionByPrice(
    prices: IPriceManager,
    candidates: List<Option>,
    target: Double,
    within: ClosedRange<Double>? = null,
    budget: Int = BROKER_BUDGET,
    settle: Duration = BROKER_SETTLE,
    timeout: Duration = BROKER_TIMEOUT,
): SearchResult<Option>? = findOption(
    candidates, target, within, budget, settle, timeout, "Kurs",
    subscribe = prices::getOptionPriceFlow,
    // Schlusskurse (CLOSED) zählen nicht als Bewertung.
    value = { if (it.source == PriceSource.CLOSED) null else it.price.toDouble() },
)

/**
 * Sucht unter [candidates] die Option, deren Delta
 * ([getOptionGreeksFlow][com.weldenor.trading.common.contract.IPriceManager.getOptionGreeksFlow])
 * [target] am besten trifft.
 */
suspend fun findOptionByDelta(
    prices: IPriceManager,
    candidates: List<Option>,
    target: Double,
    within: ClosedRange<Double>? = null,
    budget: Int = BROKER_BUDGET,
    settle: Duration = BROKER_SETTLE,
    timeout: Duration = BROKER_TIMEOUT,
): SearchResult<Option>? =
    findOption(
        candidates, target, within, budget, settle, timeout, "Greeks",
        subscribe = prices::getOptionGreeksFlow,
        // Greeks einer geschlossenen Session (CLOSED) und fehlendes Delta zählen nicht als Bewertung.
        value = { if (it.source == PriceSource.CLOSED) null else it.delta?.toDouble() },
    )

/**
 * Alle Optionen unter [candidates], deren Mittelkurs ([IPriceManager.getBidAskFlow]) im [band]
 * liegt, jeweils mit ihrer letzten Quote. Null ohne Kandidaten oder ohne bewertbares Ergebnis;
 * fehlten dabei Marktdaten, wird stattdessen deren Ausnahme geworfen.
 */
suspend fun findOptionsInPriceBand(
    prices: IPriceManager,
    candidates: List<Option>,
    band: ClosedRange<Double>,
    budget: Int = BROKER_BUDGET,
    settle: Duration = BROKER_SETTLE,
    timeout: Duration = BROKER_TIMEOUT,
): List<QuotedOption>? {
    if (candidates.isEmpty()) return null
    var missingData: MarketDataNotAvailableException? = null
    val observable = childFlowObservable<Option, BidAsk>({ candidate, cause ->
        if (cause is MarketDataNotAvailableException) {
            // The same rule as in findOption holds here: the first missing-data cause wins, and
            // later ones are dropped.
            if (missingData == null) missingData = cause
            Unit
        } else logger.warn(cause) {
            "Quote-Abo für ${candidate.symbol} abgebrochen — Kandidat bleibt ein Loch in der Bandsuche"
        }
    }, subscribe = prices::getBidAskFlow)

    // The band search rates each option by the mid of its latest non-CLOSED quote.
    val result = gridRange(
        view = candidates,
        band = band,
        observable = observable,
        budget = budget,
        settle = settle,
        timeout = timeout,
        observationsOf = { setOf(it) },
        priceAt = { option, latest ->
            // Quoten einer geschlossenen Session (CLOSED) zählen nicht als Bewertung.
            latest[option]?.takeIf { it.source != PriceSource.CLOSED }?.mid?.toDouble()
        },
    )
    if (result == null) {
        logger.info {
            "Band-Suche (${band}, ${candidates.size} Kandidaten): kein bewertbarer Kandidat " +
                "bis Timeout $timeout" +
                (missingData?.let { " — ${it.message}" } ?: "")
        }
        // With no result, missing market data takes precedence over returning null, so callers can
        // tell an unquoted market from a band that simply holds no option.
        missingData?.let { throw it }
        return null
    }
    logger.info {
        "Band-Suche (${band}, ${candidates.size} Kandidaten): ${result.members.size} Mitglieder, " +
            "${result.confidence}, ${result.rounds} Runden, ${result.observations} Beobachtungen"
    }
    // A band member without a stored quote for its own candidate is left out, so the list can be
    // shorter than result.members.
    return result.members.mapNotNull { member ->
        val bidAsk = member.states[member.candidate] ?: return@mapNotNull null
        QuotedOption(member.candidate, bidAsk)
    }
}

/**
 * Aktueller Bid- bzw. Ask-Preis ([side]) von [option]. Ohne frische Quote (auch bei CLOSED)
 * wird mit Warnung [fallback] genommen.
 */
suspend fun currentQuotePrice(
    prices: IPriceManager,
    option: Option,
    side: QuoteSide,
    fallback: XBigNum?,
    timeout: Duration = 5.seconds,
): Double? {
    // A CLOSED quote is treated the same as no quote, so the fallback is used outside the live
    // session.
    val quote = prices.getBidAsk(option, timeout)?.takeIf { it.source != PriceSource.CLOSED }
    val live = when (side) {
        QuoteSide.BID -> quote?.bid
        QuoteSide.ASK -> quote?.ask
    }
    if (live != null) return live.toDouble()
    logger.warn { "Keine frische $side-Quote für ${option.symbol} (Quote: $quote) — nehme den " +
        "Stand der Nachführung: $fallback" }
    // If there is no fallback either, the result is null rather than a stale closing price.
    return fallback?.toDouble()
}

/**
 * Führt unter [candidates] die Option nach, deren Bid- bzw. Ask-Preis ([side]) das [objective]
 * am besten trifft ([gridTrack] über [IPriceManager.getBidAskFlow]). Abos ohne Marktdaten bleiben
 * ein Loch in der Nachführung und werden an [onMissingData] gemeldet.
 */
fun trackOptionByQuote(
    prices: IPriceManager,
    candidates: List<Option>,
    objective: Objective.Target,
    side: QuoteSide,
    neighborhood: Int = 2,
    budget: Int = BROKER_BUDGET,
    settle: Duration = BROKER_SETTLE,
    onMissingData: (Option, MarketDataNotAvailableException) -> Unit = { _, _ -> },
): Flow<TrackState<Option, Option, BidAsk>> {
    // Unlike the searches, tracking has no null result for an empty list; an empty candidate list
    // is a precondition failure.
    require(candidates.isNotEmpty()) { "Nachführung ohne Kandidaten" }
    val observable = childFlowObservable<Option, BidAsk>({ candidate, cause ->
        if (cause is MarketDataNotAvailableException) {
            logger.warn { "Quote-Abo für ${candidate.symbol} ohne Marktdaten — Kandidat bleibt ein " +
                "Loch in der Nachführung (${cause.message})" }
            // Missing data does not stop the tracking; the candidate stays a hole and the callback
            // is told, once for each subscription that fails.
            onMissingData(candidate, cause)
        } else logger.warn(cause) {
            "Quote-Abo für ${candidate.symbol} abgebrochen — Kandidat bleibt ein Loch in der Nachführung"
        }
    }, subscribe = prices::getBidAskFlow)
    // There is no timeout here: the returned flow keeps tracking for as long as it is collected.
    return gridTrack(
        view = candidates,
        objective = objective,
        observable = observable,
        budget = budget,
        settle = settle,
        neighborhood = neighborhood,
        observationsOf = { setOf(it) },
        // Quoten einer geschlossenen Session (CLOSED) zählen nicht als Bewertung.
        evaluate = { option, snapshot ->
            val ba = snapshot[option]?.takeIf { it.source != PriceSource.CLOSED }
            when (side) {
                // The side picks which number of the quote is compared with the objective, for
                // example the ask for a buy and the bid for a sell.
                QuoteSide.BID -> ba?.bid?.toDouble()
                QuoteSide.ASK -> ba?.ask?.toDouble()
            }
        },
    )
}
