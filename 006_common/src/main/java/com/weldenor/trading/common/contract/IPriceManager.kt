package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Neutraler Preis-Service für den Handel.
 */
interface IPriceManager {

    /** Aktueller Index-Preis (letzter Handelswert). */
    suspend fun getIndexPrice(index: Index, timeout: Duration = 5.seconds): MarketPrice?

    /** Vortagesschluss des Index. */
    suspend fun getIndexPriorClose(index: Index, timeout: Duration = 5.seconds): XBigNum?

    /** Schlusskurs des Index. */
    suspend fun getIndexClose(index: Index, timeout: Duration = 5.seconds): XBigNum?

    /** Hoch und Tief des Index. */
    suspend fun getIndexHighLow(index: Index, timeout: Duration = 5.seconds): IndexHighLow?

    /** Eröffnungskurs des aktuellen Handelstages. */
    suspend fun getIndexOpen(index: Index, timeout: Duration = 5.seconds): XBigNum?

    /** Aktueller Stock-Preis. */
    suspend fun getStockPrice(stock: Stock, timeout: Duration = 5.seconds): MarketPrice?

    /** Live-Preis-Flow für einen Underlying (Stock oder Index). */
    fun getUnderlyingPriceFlow(underlying: Underlying): Flow<MarketPrice>

    /** Aktueller Optionspreis. */
    suspend fun getOptionPrice(option: Option, timeout: Duration = 5.seconds): MarketPrice?

    /** Live-Preis-Flow für eine Option. */
    fun getOptionPriceFlow(option: Option): Flow<MarketPrice>


    /**
     * Live stream of bid and ask for any contract, whether stock, index or option. Unlike the
     * suspend getters it takes no timeout and does not return null; the caller decides how long to
     * collect.
     */
    fun getBidAskFlow(contract: Contract): Flow<BidAsk>

    /**
     * One-shot bid/ask, waiting up to the timeout (5 seconds by default). Null means no quote was
     * available in time, so callers must handle a missing quote rather than expect an exception.
     */
    suspend fun getBidAsk(contract: Contract, timeout: Duration = 5.seconds): BidAsk?

    /**
     * Live-Optionsgriechen-Flow.
     */
    fun getOptionGreeksFlow(option: Option): Flow<OptionGreeks>

    /**
     * Aktuelle (bzw. letzte verfügbare) Optionsgriechen für eine Option.
     */
    suspend fun getOptionGreeks(option: Option, timeout: Duration = 5.seconds): OptionGreeks?

    /** Marktsitzung für einen Kontrakt; standardmäßig nicht unterstützt. */
    suspend fun getMarketSession(contract: Contract): MarketSession? =
        throw UnsupportedOperationException("Market session not supported by ${this::class.simpleName}")

    /** Current price of [contract] from the price call of its kind. */
    suspend fun getPrice(contract: Contract, timeout: Duration = 5.seconds): MarketPrice? = when (contract) {
        is Index -> getIndexPrice(contract, timeout)
        is Stock -> getStockPrice(contract, timeout)
        is Option -> getOptionPrice(contract, timeout)
        else -> getBidAsk(contract, timeout)?.let { ba -> ba.mid?.let { MarketPrice(it, ba.timestamp, ba.source, PriceBasis.MID) } }
    }

    /** The candles of [request]. */
    suspend fun getCandles(request: CandleRequest): List<Candle> =
        throw UnsupportedOperationException("Candles not supported by ${this::class.simpleName}")

    /** Candles of [contract] from [from] on, going on live as new ones complete. */
    fun candleFlow(contract: Contract, size: CandleSize, from: kotlin.time.Instant, rthOnly: Boolean = true, basis: CandleBasis = CandleBasis.TRADES): Flow<Candle> =
        throw UnsupportedOperationException("Candles not supported by ${this::class.simpleName}")

}
