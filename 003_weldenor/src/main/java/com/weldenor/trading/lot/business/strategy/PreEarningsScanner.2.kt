/*
 * Runs a three-step pre-earnings scan and publishes every intermediate result through one shared
 * MutableStateFlow. fetchScreening loads candidates and two target Fridays from the screening
 * client. checkExpirations resolves those Fridays against each ticker's listed option expirations,
 * and analyzeShortChain inspects the short-expiry chain for each candidate that has both
 * expirations resolved. Each step reads what the previous one wrote into the state, so they must
 * run in that order; scan chains them and stops after any step that leaves the status at Error.
 * Failures become Error status with a message capped at 200 characters, while coroutine
 * cancellation is always rethrown.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.state.BandStrike
import com.weldenor.trading.lot.business.strategy.state.PreEarningsCandidate
import com.weldenor.trading.lot.business.strategy.state.PreEarningsMessage
import com.weldenor.trading.lot.business.strategy.state.PreEarningsNote
import com.weldenor.trading.lot.business.strategy.state.PreEarningsScanState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.preearnings.PreEarningsClient
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.datetime.until

/**
 * Singleton, so all callers share one scan state, and every change is a copy inside update, so
 * readers see whole snapshots rather than partial edits.
 */
object PreEarningsScanner {

    /** Siehe [mutableState]. */
    val state: StateFlow<PreEarningsScanState>
        get() = mutableState

    /**
     * Starts from a default PreEarningsScanState. Every step writes here only through copy, so
     * fields a step does not touch, such as candidates on errors, survive.
     */
    private val mutableState = MutableStateFlow(PreEarningsScanState())

    /*== ÖFFENTLICHE EINSTIEGE ================================================*/

    /**
     * Setzt den Fehlerzustand, wenn kein gesunder Market verfügbar ist.
     * Die Kandidatenliste bleibt dabei erhalten.
     */
    fun reportNoMarket() {
        mutableState.update {
            // Only status and message change, so the previous candidates and Fridays stay
            // available.
            it.copy(
                status = StrategyStatus.Error,
                message = PreEarningsMessage.ScreeningFetchFailed("kein gesunder Market"),
            )
        }
    }

    /**
     * **Voller Pre-Earnings-Scan** — Screening → Expiry-Prüfung → Chain-Analyse
     * an einem Stück. Endet ein Schritt im Status `Error`, bricht der Scan ab.
     */
    suspend fun scan(market: Market) {
        fetchScreening()
        // Steps report failure through the state rather than by throwing (except cancellation), so
        // this status check is what stops the chain.
        if (mutableState.value.status is StrategyStatus.Error) return
        checkExpirations(market)
        if (mutableState.value.status is StrategyStatus.Error) return
        analyzeShortChain(market)
    }

    /*== SCHRITT 1 — SCREENING-ABRUF ===========================================*/

    /**
     * Ruft die Kandidatenliste vom Screening-Dienst ab und legt sie samt den
     * beiden Expiry-Freitagen in den Zustand. Fehler (kein Lizenzschlüssel,
     * Abruf fehlgeschlagen) landen im Status `Error`; `CancellationException`
     * wird weitergereicht. Der Client wird über `use` geschlossen.
     */
    suspend fun fetchScreening() {
        // A null or blank key counts as missing and fails the step before any Running state is
        // published.
        val licenseKey = PreConfiguration.state.value.licenseKey?.takeIf { it.isNotBlank() }
        if (licenseKey == null) {
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = PreEarningsMessage.NoLicenseKey,
                )
            }
            return
        }

        mutableState.update {
            it.copy(status = StrategyStatus.Running, message = PreEarningsMessage.LoadingScreening)
        }

        try {
            // use closes the client even when getScreening throws. The base URL comes from the
            // environment variable if it is set, otherwise from the built-in default.
            val response = PreEarningsClient(licenseKey, serviceBaseUrl()).use { it.getScreening() }
            // Candidates are rebuilt only from response fields, so ed1, ed2, dte and analysis
            // results from an earlier run are not carried over.
            val candidates =
                response.candidates.map { candidate ->
                    PreEarningsCandidate(
                        ticker = candidate.ticker,
                        reportDate = candidate.reportDate,
                        reportTime = candidate.reportTime,
                        source = candidate.source,
                        streetMeanEst = candidate.streetMeanEst,
                        expectedMovePerc = candidate.expectedMovePerc,
                        longIvRampAvg = candidate.longIvRampAvg,
                        longIvRampEvents = candidate.longIvRampEvents,
                    )
                }
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Success,
                    message =
                        PreEarningsMessage.ScreeningLoaded(
                            computedAt = response.computedAt,
                            candidateCount = candidates.size,
                            sp500Count = response.sp500Count,
                            shortExpiryFriday = response.shortExpiryFriday,
                            longExpiryFriday = response.longExpiryFriday,
                        ),
                    screeningComputedAt = response.computedAt,
                    sp500Count = response.sp500Count,
                    shortExpiryFriday = response.shortExpiryFriday,
                    longExpiryFriday = response.longExpiryFriday,
                    candidates = candidates,
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not recorded as a screening
            // failure.
            throw e
        } catch (e: Exception) {
            // The stored message is cut to 200 characters; a null exception message stays null.
            logger.error(e) { "Pre-Earnings-Scanner: Screening-Abruf fehlgeschlagen" }
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = PreEarningsMessage.ScreeningFetchFailed(e.message?.take(200)),
                )
            }
        }
    }

    /*== SCHRITT 2 — FREITAGS-PRÜFUNG ==========================================*/

    /**
     * Prüft für jeden Screening-Kandidaten die beiden Freitage (kurz/lang) gegen
     * die Expirations aus dem Katalog des Markets (Feiertags-Rückgriff: gibt es
     * am Freitag keinen Verfall, zählt der Donnerstag davor). Ohne Katalog oder
     * ohne vorausgehenden Screening-Abruf: Status `Error`.
     */
    suspend fun checkExpirations(market: Market) {
        // Without a catalog the step fails before reading or touching the candidates.
        val catalog =
            market.catalog
                ?: run {
                    mutableState.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = PreEarningsMessage.ExpiryCheckFailed("kein Optionskatalog am Market"),
                        )
                    }
                    return
                }

        val current = mutableState.value
        val candidates = current.candidates
        val d1 = current.shortExpiryFriday
        val d2 = current.longExpiryFriday
        // Both Fridays and at least one candidate must exist, which in practice requires a
        // successful fetchScreening beforehand.
        if (candidates.isEmpty() || d1 == null || d2 == null) {
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = PreEarningsMessage.NoCandidates,
                )
            }
            return
        }

        mutableState.update {
            it.copy(
                status = StrategyStatus.Running,
                message = PreEarningsMessage.CheckingExpirations(done = 0, total = candidates.size),
            )
        }

        try {
            // today follows the New York calendar day, not the host's time zone.
            val today = Clock.System.todayIn(TimeZone.of("America/New_York"))
            val expiriesByTicker = mutableMapOf<String, Set<LocalDate>>()
            // Expirations are fetched once per distinct ticker, so duplicate candidates share one
            // catalog request.
            val tickers = candidates.map { it.ticker }.distinct()
            tickers.forEachIndexed { index, ticker ->
                val expiries =
                    try {
                        // Only expirations strictly after today are kept, so a target Friday that
                        // is today (and its Thursday) resolves to nothing.
                        catalog.getOptionExpirations(Stock(ticker)).filter { it > today }.toSet()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Abruf fehlgeschlagen → keine Expirations, ED1/ED2 bleiben leer
                        logger.warn { "Pre-Earnings-Scanner: keine Expirations für $ticker: $e" }
                        // A failing ticker yields an empty set, which leaves its ed1 and ed2 null
                        // without aborting the other tickers.
                        emptySet()
                    }
                expiriesByTicker[ticker] = expiries
                mutableState.update {
                    it.copy(
                        message = PreEarningsMessage.CheckingExpirations(done = index + 1, total = tickers.size),
                    )
                }
            }

            val checked =
                candidates.map { candidate ->
                    val expiries = expiriesByTicker[candidate.ticker].orEmpty()
                    // Each Friday is resolved independently, so one can fall back to Thursday
                    // while the other stays on Friday.
                    val ed1 = resolveExpiry(expiries, d1)
                    val ed2 = resolveExpiry(expiries, d2)
                    // dte shows days until each expiry: 3 days to ed1 and 10 to ed2 gives "3/10";
                    // if either expiry is unresolved it is "-".
                    candidate.copy(
                        ed1 = ed1,
                        ed2 = ed2,
                        dte =
                            if (ed1 != null && ed2 != null) {
                                "${today.until(ed1, DateTimeUnit.DAY)}/${today.until(ed2, DateTimeUnit.DAY)}"
                            } else {
                                "-"
                            },
                    )
                }

            // ok counts candidates with both expirations resolved; only those go on to chain
            // analysis.
            val ok = checked.count { it.ed1 != null && it.ed2 != null }
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Success,
                    message = PreEarningsMessage.ExpirationsChecked(ok = ok, total = checked.size),
                    candidates = checked,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Pre-Earnings-Scanner: Expiry-Prüfung fehlgeschlagen" }
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = PreEarningsMessage.ExpiryCheckFailed(e.message?.take(200)),
                )
            }
        }
    }

    /*== SCHRITT 3 — ANALYSE DER SHORT-CHAIN ===================================*/

    /**
     * Analysiert pro Kandidat mit gültigem Freitag-Paar die ED1-Kette: holt den
     * Spotkurs, klemmt das 0,30–0,60-Band aus den OTM-Seiten, prüft Markt-Spread
     * gegen `maxAllowedSpread(S)` sowie die 1-Cent-Ticks im Zielpreis-Bereich
     * und schreibt Ergebnisse bzw. Grund ins Kandidaten-Objekt.
     */
    suspend fun analyzeShortChain(market: Market) {
        // The final list is built from this snapshot, not from the state as it stands when the
        // analysis ends.
        val candidates = mutableState.value.candidates
        // Candidates lacking either expiration are left unchanged. If none qualify, the step ends
        // with Success, not Error.
        val toAnalyze = candidates.filter { it.ed1 != null && it.ed2 != null }
        if (toAnalyze.isEmpty()) {
            mutableState.update {
                it.copy(status = StrategyStatus.Success, message = PreEarningsMessage.NoValidExpiries)
            }
            return
        }

        mutableState.update {
            it.copy(
                status = StrategyStatus.Running,
                message = PreEarningsMessage.AnalyzingChains(done = 0, total = toAnalyze.size),
            )
        }

        try {
            // Each entry is an updater function rather than a finished candidate. The map is keyed
            // by ticker, so for a repeated ticker the last analysis wins and is applied to every
            // candidate with that ticker.
            val analyzedByTicker =
                mutableMapOf<String, (PreEarningsCandidate) -> PreEarningsCandidate>()
            // Candidates are analysed one after another; only the call and put sides inside
            // analyzeCandidate run concurrently.
            toAnalyze.forEachIndexed { index, candidate ->
                analyzedByTicker[candidate.ticker] = analyzeCandidate(market, candidate)
                mutableState.update {
                    it.copy(
                        message = PreEarningsMessage.AnalyzingChains(done = index + 1, total = toAnalyze.size),
                    )
                }
            }

            val updated = candidates.map { candidate -> analyzedByTicker[candidate.ticker]?.invoke(candidate) ?: candidate }
            // Tradeable requires tickOk and spreadOk to be true and both bands to be non-empty; a
            // null tickOk or spreadOk does not count.
            val tradeable = updated.count { it.tickOk == true && it.spreadOk == true && it.bandCalls.isNotEmpty() && it.bandPuts.isNotEmpty() }
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Success,
                    message = PreEarningsMessage.ScanComplete(tradeable = tradeable, total = toAnalyze.size),
                    candidates = updated,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions escaping analyzeCandidate, such as band-search failures other than
            // missing market data, fail the whole step and discard every result of this run.
            logger.error(e) { "Pre-Earnings-Scanner: Chain-Analyse fehlgeschlagen" }
            mutableState.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = PreEarningsMessage.ChainAnalysisFailed(e.message?.take(200)),
                )
            }
        }
    }

    /**
     * Analysiert einen Kandidaten mit gültigem Freitag-Paar und liefert den
     * State→State-Updater. `ed1` ist per Vertrag gesetzt (Filter im Aufrufer).
     */
    private suspend fun analyzeCandidate(market: Market, candidate: PreEarningsCandidate): (PreEarningsCandidate) -> PreEarningsCandidate {
        val stock = Stock(candidate.ticker)
        // Throws IllegalStateException for a candidate without ed1; the filter in
        // analyzeShortChain keeps such candidates out.
        val ed1 = checkNotNull(candidate.ed1) { "analyzeCandidate ohne ed1" }
        val catalog =
            market.catalog
                ?: return { it.copy(note = PreEarningsNote.NoTwsConnection) }
        // A failed lookup and a missing price both lead to the NoSpotPrice note instead of failing
        // the scan.
        val spot =
            try {
                market.prices.getPrice(stock)?.price
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.warn { "Pre-Earnings-Scanner: kein Spot-Preis für ${candidate.ticker}: $e" }
                null
            }
                ?: return { it.copy(note = PreEarningsNote.NoSpotPrice) }

        val chain =
            try {
                catalog.searchOptions(stock, ed1)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.warn(e) { "Pre-Earnings-Scanner: Optionskette für ${candidate.ticker} nicht ladbar" }
                return { it.copy(note = PreEarningsNote.ChainError(e.message?.take(80))) }
            }
        if (chain.isEmpty()) {
            // The note carries the expiry date whose chain came back empty.
            return { it.copy(note = PreEarningsNote.EmptyChain(ed1)) }
        }

        // 1-Cent-Prüfung am Messpreis in der Mitte des Zielpreis-Bereichs.
        val tickOk =
            try {
                // The tick table of the first contract is used for the whole chain. first() picks
                // the range containing 0.45 (from inclusive, to exclusive, open-ended when to is
                // null). For example, a range from 0.05 to 3.00 with increment 0.01 gives true,
                // and one with increment 0.05 gives false. If no range contains 0.45, first throws
                // and tickOk becomes null.
                val increments = catalog.getTickSize(chain.first())
                val bandMid = 0.45.toXBigNum()
                val band =
                    increments.ranges.first { range ->
                        val to = range.to
                        bandMid >= range.from && (to == null || bandMid < to)
                    }
                band.increment <= 0.01.toXBigNum()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.warn { "Pre-Earnings-Scanner: Tick-Größe für ${candidate.ticker} nicht bestimmbar: $e" }
                null
            }

        // A strike equal to spot is in neither list, and both lists are sorted by ascending
        // strike.
        val otmCalls =
            chain.filter { option -> option.right == Right.CALL && option.strike > spot }.sortedBy { option -> option.strike }
        val otmPuts =
            chain.filter { option -> option.right == Right.PUT && option.strike < spot }.sortedBy { option -> option.strike }

        val calls: List<BandStrike>
        val puts: List<BandStrike>
        try {
            val (callRange, putRange) =
                coroutineScope {
                    val callBand = async { findBand(market, otmCalls) }
                    val putBand = async { findBand(market, otmPuts) }
                    callBand.await() to putBand.await()
                }
            // A null band from either side is noted as BandSearchTimeout and discards the other
            // side's result; the tick result is still kept.
            if (callRange == null || putRange == null) {
                return { it.copy(tickOk = tickOk, note = PreEarningsNote.BandSearchTimeout) }
            }
            calls = callRange.toBandStrikes()
            puts = putRange.toBandStrikes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: MarketDataNotAvailableException) {
            // Only missing market data becomes a note; any other exception propagates to
            // analyzeShortChain.
            logger.warn(e) { "Pre-Earnings-Scanner: keine Marktdaten für ${candidate.ticker}" }
            return { it.copy(tickOk = tickOk, note = PreEarningsNote.NoMarketData) }
        }

        // Breite = größter Einzel-Spread über beide Bänder;
        // Avg = Schnitt über alle gemessenen Einträge.
        val spreads = (calls + puts).mapNotNull { band -> if (band.bid != null && band.ask != null) band.ask - band.bid else null }
        // Spreads come only from band entries that have both bid and ask. For example, call
        // spreads 0.05 and 0.12 and a put spread 0.08 give width 0.12 and an average of about
        // 0.083; with spot 180 the limit is 0.30, so spreadOk is true. With no quoted pair, width
        // and average are null, and spreadOk stays null.
        val spreadWidth = spreads.maxOrNull()
        val spreadAvg = spreads.takeIf { it.isNotEmpty() }?.average()
        val spreadLimit = maxAllowedSpread(spot.toDouble())
        val spreadOk = spreadWidth?.let { it <= spreadLimit }

        // The returned updater clears any earlier note and overwrites all analysis fields.
        return {
            it.copy(
                tickOk = tickOk,
                bandCalls = calls,
                bandPuts = puts,
                spreadWidth = spreadWidth,
                spreadAvg = spreadAvg,
                spreadLimit = spreadLimit,
                spreadOk = spreadOk,
                note = null,
            )
        }
    }

    /*== INTERNA ===============================================================*/

    private val PRICE_BAND: ClosedFloatingPointRange<Double> = 0.30..0.60

    /** Messpreis für die 1-Cent-Tick-Prüfung (mittig im Zielpreis-Bereich). */
    private const val BAND_CHECK_PRICE: Double = 0.45
    private const val PENNY_TICK: Double = 0.01

    /** Timeout für die Bandsuche pro Seite. */
    private val BAND_SEARCH_TIMEOUT = 30.seconds

    private const val DEFAULT_SERVICE_URL = "https://api.earnings-feed.example/preearnings"

    /**
     * A blank variable is treated like an unset one.
     */
    private fun serviceBaseUrl(): String = System.getenv("EARNINGS_SERVICE_URL")?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVICE_URL

    /**
     * Maximal akzeptierter Spread (Ask−Bid) je Band-Kontrakt, gestaffelt nach
     * dem Spotkurs des Underlyings.
     */
    internal fun maxAllowedSpread(underlyingPrice: Double): Double =
        when {
            // Boundary values fall into the higher tier: exactly 100.0 gives 0.30, and exactly
            // 500.0 gives 0.50.
            underlyingPrice < 100.0 -> 0.10
            underlyingPrice < 250.0 -> 0.30
            underlyingPrice < 500.0 -> 0.40
            else -> 0.50
        }

    /**
     * Feiertags-Rückgriff: ist der Zieltag ein Verfall, gilt er; sonst der Tag
     * davor; gibt es auch den nicht, `null`.
     */
    internal fun resolveExpiry(expiries: Set<LocalDate>, target: LocalDate): LocalDate? =
        when {
            // Only one day back is tried. If both Friday and Thursday are missing, null marks the
            // expiry as unresolved.
            expiries.contains(target) -> target
            expiries.contains(target.plus(DatePeriod(days = -1))) -> target.plus(DatePeriod(days = -1))
            else -> null
        }

    /**
     * Delegates to findOptionsInPriceBand with PRICE_BAND (0.30 to 0.60) and a 30-second limit for
     * this side; analyzeCandidate treats a null result as a timeout.
     */
    internal suspend fun findBand(
        market: Market,
        options: List<Option>,
    ): List<QuotedOption>? {
        // An empty side returns an empty list rather than null. It never counts as a timeout, but
        // it leaves that band empty and the candidate not tradeable.
        if (options.isEmpty()) return emptyList()
        return findOptionsInPriceBand(market.prices, options, PRICE_BAND, timeout = BAND_SEARCH_TIMEOUT)
    }

    /**
     * price is taken from the quote's mid, and strikes, bids and asks become Double. A missing bid
     * or ask stays null and is later skipped in the spread calculation.
     */
    private fun List<QuotedOption>.toBandStrikes(): List<BandStrike> =
        map { quoted ->
            BandStrike(
                strike = quoted.option.strike.toDouble(),
                price = quoted.mid,
                bid = quoted.bidAsk.bid?.toDouble(),
                ask = quoted.bidAsk.ask?.toDouble(),
            )
        }
}
