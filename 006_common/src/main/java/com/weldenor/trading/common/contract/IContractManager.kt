package com.weldenor.trading.common.contract

import com.weldenor.trading.common.contract.chain.OHLCOptionChain
import com.weldenor.trading.common.contract.chain.PriceXBigNumOptionChain
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Complete contract management capabilities: query, order and price management.
 *
 * @see IContractCatalog
 */
public interface IContractManager : IContractCatalog {
    /** Order management interface used for placing and tracking orders. */
    public val orders: IOrderManager
        get() = throw UnsupportedOperationException("Order management not supported by ${this::class.simpleName}")

    /** Price data interface for market data queries. */
    public val prices: IPriceManager
        get() = throw UnsupportedOperationException("Price management not supported by ${this::class.simpleName}")

    /** Release any resources. */
    public fun close() { /* default no-op */ }

    /**
     * Get last price for the [contract]
     *
     * @param timestamp if null the latest price (as of now) will be returned,
     *                  otherwise the closest price before the given timestamp
     * @return the price with size or Prices.NoPrice if none was found
     */
    public suspend fun getPrice(contract: Contract, timestamp: Instant? = null, timeout: Duration = 1.minutes): Price

    /**
     * Get last bid/ask price for [contract].
     *
     * @param timestamp if not null the price closest before that point is returned
     * @param timeout max time to wait for a price
     * @return a pair of (bid, ask) prices, with sizes
     */
    public suspend fun getBidAskPrice(contract: Contract, timestamp: Instant?, timeout: Duration = 1.minutes): Pair<Price, Price>

    /**
     * Get current price with Greeks volatility for an [option].
     *
     * @param timestamp if not null the price closest before that point is returned
     * @param timeout max time to wait for a price
     * @return the option price with Greeks
     */
    public suspend fun getPriceWithGreeks(option: Option, timestamp: Instant? = null, timeout: Duration = 1.minutes): PriceWithGreeks

    /**
     * Returns historical prices in chronological order, between and including from and to dates.
     *
     * @param from start of period to return (or null, to receive last 24 hours)
     * @param to  end of period to return (or null, to receive up until last received)
     * @return flow of historical prices
     */
    public suspend fun getPrices(contract: Contract, from: Instant? = null, to: Instant? = null): Flow<Price>

    /**
     * For future and future option contracts.
     * Returns historical prices with Greeks volatility in chronological order, between and including from and to dates.
     *
     * @param from start of period to return (or null, to receive last 24 hours)
     * @param to  end of period to return (or null, to receive up until last received)
     * @return flow of historical option prices with Greeks
     */
    public suspend fun getPricesWithGreeks(contract: Contract, from: Instant? = null, to: Instant? = null): Flow<PriceWithGreeks>

    /**
     * Creates a OHLC flow of candles between `from` and `to` (or to latest when no to was given)
     *
     * @param contract contract to query OHCL for.
     * @param candleSize size of candle
     * @param from beginning of period to return (or null, to receive last 24 hours)
     * @param to end of period to return (or null, to receive up until last received)
     */
    public suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, from: Instant?, to: Instant?, rthOnly: Boolean = false): Flow<OHLCV>

    /**
     * Creates a OHLC flow of candles between `from` and `to` (or to latest when no to was given)
     *
     * @param contract contract to query OHCL for.
     * @param candleSize size of candle
     * @param timePeriod how much time to get as one candle
     * @param to end of period to return (or null, to receive up until last received)
     */
    public suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, timePeriod: Duration, to: Instant?, rthOnly: Boolean = false): Flow<OHLCV>

    /**
     * Get an option chain of [PriceXBigNum] for [chainDef] at a timestamp
     * @param chainDef the option chain to query prices and greeks for
     * @param timestamp if null the latest price (as of now) will be returned,
     *                  otherwise the closest price before the given timestamp
     * @return the option chain
     */
    public suspend fun getPriceOptionChain(chainDef: OptionChainDef, timestamp: Instant?): PriceXBigNumOptionChain

    /**
     * Get a flow of option prices with Greeks for [chainDef] between and including from and to timestamps
     * @param chainDef the option chain to query prices and greeks for
     * @param from timestamp or null for latest recorded
     * @param to timestamp or null for latest
     * @return a flow of option chain prices
     */
    public suspend fun getPriceOptionChains(chainDef: OptionChainDef, from: Instant?, to: Instant?): Flow<PriceXBigNumOptionChain>

    /**
     * Create a HLOCV candle [OHLCOptionChain]
     *
     * @param chainDef the option chain to query OHCL for.
     * @param timestamp if null the latest price (as of now) will be returned,
     *                  otherwise the closest prices before the given timestamp
     * @return returns the option chain HLOCV candles for [timestamp]
     */
    public suspend fun getOHLCCandleOptionChain(chainDef: OptionChainDef, timestamp: Instant?): OHLCOptionChain

    /**
     * Creates a flow of HLOCV candle [OHLCOptionChain]
     *
     * @param chainDef the option chain to query OHCL for
     * @param from when to start, null for current
     * @param to when to stop, null for latest recorded
     * @return returns the option chain HLOCV for price and bid/ask with sizes
     */
    public suspend fun getOHLCCandleOptionChains(chainDef: OptionChainDef, from: Instant?, to: Instant?): Flow<OHLCOptionChain>
}
