/*
 * Answers the price interface from TWS market data. Every price getter runs through ticks, which
 * takes a MARKET_DATA connection from the catalog's provider. It then obtains contract details,
 * opens a subscription that asks for generic tick 232, and hands the response flow to a block that
 * folds it into the wanted values. The one-shot getters take the first value within their timeout,
 * or null, and that first value ends the subscription. The flow getters keep the subscription open
 * for as long as they are collected. Candles are handed to TwsCandles.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.CandleBasis
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.IndexHighLow
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionGreeks
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickOptionComputationResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickSizeResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.contract.ib.TwsContractCatalog
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The price service on TWS market data: every price comes from a market data subscription of the
 * contract (taken on a MARKET_DATA connection of the catalog) and ends with the subscription; the
 * one-shot getters wait for the first usable value and give null after their timeout.
 */
class TwsPriceManager(internal val contractManager: TwsContractCatalog) : IPriceManager {

    companion object {
        internal val logger = KotlinLogging.logger {}

        /** Options are valued by the mark price first, then the plausible mid, then the last trade. */
        val OPTION_PRIORITY = listOf(PriceBasis.MARK, PriceBasis.MID, PriceBasis.LAST)

        /** Traded contracts (stocks, indexes, futures, CFDs) are valued by the last trade first. */
        val TRADED_PRIORITY = listOf(PriceBasis.LAST, PriceBasis.MARK, PriceBasis.MID)

        /** Generic tick 232 delivers the mark price. */
        private val GENERIC_TICKS = listOf("232")
    }

    /** The market data type that counts for the contract; as long as TWS reported none, live data is assumed. */
    internal suspend fun effectiveMarketDataType(reported: MarketDataType?, contract: Contract): MarketDataType =
        reported ?: MarketDataType.LIVE

    /**
     * Both frozen types map to CLOSED, so a caller cannot tell live frozen data from delayed
     * frozen data.
     */
    internal fun MarketDataType.toPriceSource(): PriceSource = when (this) {
        MarketDataType.LIVE -> PriceSource.LIVE
        MarketDataType.DELAYED -> PriceSource.DELAYED
        MarketDataType.FROZEN, MarketDataType.DELAYED_FROZEN -> PriceSource.CLOSED
    }

    /** The market data responses of [contract] together with its contract details. */
    private fun ticks(contract: Contract, block: suspend (ContractDetailsResponse, Flow<TwsResponse>) -> Flow<*>): Flow<Any?> = flow {
        // The flow is cold, so each collection opens its own connection and subscription.
        // withConnection releases the connection when collection completes, fails or is cancelled,
        // for example by first() or an expired timeout.
        contractManager.connectionProvider.withConnection(TwsPurpose.MARKET_DATA) { con ->
            // A combo has no contract details: TWS quotes the BAG contract of its legs, at a tick of 0.01.
            val details = if (contract is Combo) ContractDetailsResponse(conId = 0, minTick = XBigNum("0.01")) else contractManager.fetchContractDetails(contract)
            // A combo subscribes on a TWS contract built from the combo itself; any other contract
            // subscribes on its fetched details.
            emitAll(block(details, con.marketData(if (contract is Combo) contractManager.createTwsContract(contract) else details, genericTicks = GENERIC_TICKS)))
        }
    }

    /** The valued prices of [contract] in the order of [priority]. */
    @Suppress("UNCHECKED_CAST")
    private fun marketPrices(contract: Contract, priority: List<PriceBasis>): Flow<MarketPrice> = ticks(contract) { details, responses ->
        PriceTicks.valuation(
            responses,
            priority,
            details.priceMagnifier ?: 1,
            details.minTick,
            { reported -> effectiveMarketDataType(reported, contract) },
        )
    } as Flow<MarketPrice>

    /** The first price of the given tick types of [contract], divided by its price magnifier. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun firstTickPrice(contract: Contract, timeout: Duration, vararg types: TickType): XBigNum? =
        withTimeoutOrNull(timeout) {
            (ticks(contract) { details, responses ->
                responses.mapNotNull { r ->
                    if (r is TickPriceResponse && r.tickType in types) r.priceOrNull()?.div(details.priceMagnifier ?: 1) else null
                }
            } as Flow<XBigNum>).first()
        }

    /**
     * A null result means no valued price arrived before the timeout.
     */
    override suspend fun getIndexPrice(index: Index, timeout: Duration): MarketPrice? =
        withTimeoutOrNull(timeout) { marketPrices(index, TRADED_PRIORITY).first() }

    /**
     * Reads the same tick types as getIndexClose, so both return the first CLOSE or DELAYED_CLOSE
     * price of a new subscription.
     */
    override suspend fun getIndexPriorClose(index: Index, timeout: Duration): XBigNum? =
        firstTickPrice(index, timeout, TickType.CLOSE, TickType.DELAYED_CLOSE)

    override suspend fun getIndexClose(index: Index, timeout: Duration): XBigNum? =
        firstTickPrice(index, timeout, TickType.CLOSE, TickType.DELAYED_CLOSE)

    /**
     * Waits until both a high and a low are known, then ends the subscription.
     */
    override suspend fun getIndexHighLow(index: Index, timeout: Duration): IndexHighLow? =
        withTimeoutOrNull(timeout) {
            // These values live for a single collection and gather ticks across responses until
            // both are set.
            var high: XBigNum? = null
            var low: XBigNum? = null
            @Suppress("UNCHECKED_CAST")
            (ticks(index) { details, responses ->
                responses.mapNotNull { r ->
                    if (r is TickPriceResponse) {
                        val price = r.priceOrNull()?.div(details.priceMagnifier ?: 1)
                        when (r.tickType) {
                            // A tick without a price keeps the previous value instead of clearing
                            // it.
                            TickType.HIGH, TickType.DELAYED_HIGH -> high = price ?: high
                            TickType.LOW, TickType.DELAYED_LOW -> low = price ?: low
                            else -> {}
                        }
                    }
                    // Local copies let the captured vars be smart-cast to non-null.
                    val h = high
                    val l = low
                    // Example with a magnifier of 1: HIGH 4510 alone emits nothing; a later LOW
                    // 4470 emits IndexHighLow(4510, 4470), and first() stops there.
                    if (h != null && l != null) IndexHighLow(h, l) else null
                }
            } as Flow<IndexHighLow>).first()
        }

    /**
     * Only the live OPEN tick counts here, unlike the close getters, which also take the delayed
     * tick.
     */
    override suspend fun getIndexOpen(index: Index, timeout: Duration): XBigNum? =
        firstTickPrice(index, timeout, TickType.OPEN)

    override suspend fun getStockPrice(stock: Stock, timeout: Duration): MarketPrice? =
        withTimeoutOrNull(timeout) { marketPrices(stock, TRADED_PRIORITY).first() }

    override fun getUnderlyingPriceFlow(underlying: Underlying): Flow<MarketPrice> =
        marketPrices(underlying, TRADED_PRIORITY)

    override suspend fun getOptionPrice(option: Option, timeout: Duration): MarketPrice? =
        withTimeoutOrNull(timeout) { marketPrices(option, OPTION_PRIORITY).first() }

    override fun getOptionPriceFlow(option: Option): Flow<MarketPrice> =
        marketPrices(option, OPTION_PRIORITY)

    /**
     * Keeps the latest bid, ask, their sizes and the reported data type across the responses of
     * one subscription. Every relevant response emits a full snapshot.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getBidAskFlow(contract: Contract): Flow<BidAsk> = ticks(contract) { details, responses ->
        var reported: MarketDataType? = null
        var bid: XBigNum? = null
        var bidSize: XBigNum? = null
        var ask: XBigNum? = null
        var askSize: XBigNum? = null
        // Without a price magnifier, prices are divided by 1.
        val magnifier = details.priceMagnifier ?: 1
        responses.mapNotNull { r ->
            when {
                // A change of data type also emits a snapshot with the new source, as long as a
                // price is already known.
                r is MarketDataTypeResponse -> reported = r.marketDataType
                // A bid or ask tick without a price clears that side, unlike the high/low tracking
                // above.
                r is TickPriceResponse && (r.tickType == TickType.BID || r.tickType == TickType.DELAYED_BID) -> bid = r.priceOrNull()?.div(magnifier)
                r is TickPriceResponse && (r.tickType == TickType.ASK || r.tickType == TickType.DELAYED_ASK) -> ask = r.priceOrNull()?.div(magnifier)
                r is TickSizeResponse && (r.tickType == TickType.BID_SIZE || r.tickType == TickType.DELAYED_BID_SIZE) -> bidSize = r.size
                r is TickSizeResponse && (r.tickType == TickType.ASK_SIZE || r.tickType == TickType.DELAYED_ASK_SIZE) -> askSize = r.size
                else -> return@mapNotNull null
            }
            // Emits as soon as either side is known. Example: bid 1.20 with no ask yet gives
            // BidAsk(1.20, size, null, null, now, source). The timestamp is the moment of
            // emission.
            if (bid == null && ask == null) null
            else BidAsk(bid, bidSize, ask, askSize, now(), effectiveMarketDataType(reported, contract).toPriceSource())
        }
    } as Flow<BidAsk>

    /**
     * A one-sided quote never satisfies this, so a market with only a bid waits until the timeout
     * and then gives null.
     */
    override suspend fun getBidAsk(contract: Contract, timeout: Duration): BidAsk? =
        withTimeoutOrNull(timeout) { getBidAskFlow(contract).first { it.bid != null && it.ask != null } }

    @Suppress("UNCHECKED_CAST")
    override fun getOptionGreeksFlow(option: Option): Flow<OptionGreeks> = ticks(option) { _, responses ->
        var reported: MarketDataType? = null
        // The data type is updated before the tick check, so any later greeks carry the newest
        // source.
        responses.mapNotNull { r ->
            if (r is MarketDataTypeResponse) reported = r.marketDataType
            // Only model computations, live or delayed, become greeks; other computation tick
            // types are skipped. rho is always null because the response carries no rho.
            if (r is TickOptionComputationResponse && (r.tickType == TickType.MODEL_OPTION || r.tickType == TickType.DELAYED_MODEL_OPTION)) {
                OptionGreeks(
                    timestamp = now(),
                    theoPrice = r.optPrice,
                    impliedVolatility = r.impliedVolatility,
                    delta = r.delta,
                    gamma = r.gamma,
                    vega = r.vega,
                    theta = r.theta,
                    rho = null,
                    underlyingPrice = r.underlyingPrice,
                    pvDividend = r.pvDividend,
                    source = effectiveMarketDataType(reported, option).toPriceSource(),
                )
            } else null
        }
    } as Flow<OptionGreeks>

    /**
     * Gives the first model computation within the timeout, or null.
     */
    override suspend fun getOptionGreeks(option: Option, timeout: Duration): OptionGreeks? =
        withTimeoutOrNull(timeout) { getOptionGreeksFlow(option).first() }

    /** Candles come from TWS historical data (see [TwsCandles]). */
    private val candles = TwsCandles(contractManager)

    /**
     * Candle requests go straight to TwsCandles; no market data subscription is opened here.
     */
    override suspend fun getCandles(request: CandleRequest): List<Candle> = candles.get(request)

    override fun candleFlow(contract: Contract, size: CandleSize, from: Instant, rthOnly: Boolean, basis: CandleBasis): Flow<Candle> =
        candles.flow(contract, size, from, rthOnly, basis)
}
