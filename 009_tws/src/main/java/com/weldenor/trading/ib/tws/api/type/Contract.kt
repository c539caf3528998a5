/*
 * Describes a tradable instrument as an immutable record whose fields all default to null, so
 * callers set only the identifiers they know, and supplies ready-built instances for several
 * indexes, funds and futures. The legs list pairs an Int with another IContract, so one contract
 * can be made up of others.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right

/**
 * Being a data class, instances with equal fields compare equal and hash alike, and copy() gives
 * variants such as one with another exchange.
 */
data class Contract(
    override val conId: Int? = null,
    override val symbol: String? = null,
    override val secType: String? = null,
    override val lastTradeDateOrContractMonth: String? = null,
    override val strike: XBigNum? = null,
    override val right: Right? = null,
    override val multiplier: String? = null,
    override val exchange: String? = null,
    override val primaryExchange: String? = null,
    override val currency: String? = null,
    override val localSymbol: String? = null,
    override val tradingClass: String? = null,
    override val description: String? = null,
    override val legs: List<Pair<Int, IContract>> = emptyList()
) : IContract {
    /**
     * Each getter builds a fresh Contract on every access, so a caller can keep or copy the result
     * without affecting later reads.
     */
    companion object {
        val SPX: IContract
            get() = Contract(
                conId = 416904,
                symbol = "SPX",
                secType = "IND",
                currency = "USD",
                exchange = "CBOE"
            )

        val SPY: IContract
            get() = Contract(
                conId = 756733,
                symbol = "SPY",
                secType = "STK",
                currency = "USD",
                exchange = "ARCA"
            )

        /**
         * Unlike SPY, this routes through SMART and names ARCA separately as primaryExchange.
         */
        val IWM: IContract
            get() = Contract(
                conId = 9579970,
                symbol = "IWM",
                secType = "STK",
                currency = "USD",
                exchange = "SMART",
                primaryExchange = "ARCA"
            )

        /**
         * RUT has no conId, so only symbol, secType, currency and exchange identify it.
         */
        val RUT: IContract
            get() = Contract(
                symbol = "RUT",
                secType = "IND",
                currency = "USD",
                exchange = "RUSSELL"
            )

        val VIX: IContract
            get() = Contract(
                conId = 13455763,
                symbol = "VIX",
                secType = "IND",
                currency = "USD",
                exchange = "CBOE"
            )

        /**
         * CL and ES set neither conId nor lastTradeDateOrContractMonth, so no particular expiry is
         * named.
         */
        val CL: IContract
            get() = Contract(
                symbol = "CL",
                secType = "FUT",
                currency = "USD",
                exchange = "NYMEX"
            )

        val ES: IContract
            get() = Contract(
                symbol = "ES",
                secType = "FUT",
                currency = "USD",
                exchange = "CME"
            )
    }
}
