package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

/** Balance of an account in its base [currency]; values the broker does not report are null. */
data class AccountBalance(
    val accountId: String,
    val currency: String,
    val netLiquidation: XBigNum?,
    val grossPositionValue: XBigNum? = null,
    val dividendGrossEarnings: XBigNum? = null,
    val accruedDividends: XBigNum? = null,
    val timestamp: Instant,
)

/** Profit and loss of an account at [timestamp]: today's, unrealized and realized. */
data class PnlSnapshot(
    val accountId: String,
    val daily: XBigNum,
    val unrealized: XBigNum?,
    val realized: XBigNum?,
    val timestamp: Instant,
)

/** Why a broker position could not be turned into a [Position]. */
enum class UnresolvedReason { UnsupportedInstrument, ContractDetailsUnavailable, InvalidBrokerData }

/** A broker position that could not be turned into a [Position], kept so that it is not lost from view. */
data class UnresolvedPosition(
    val account: String,
    val brokerInstrumentRef: String,
    val secType: String?,
    val symbol: String?,
    val quantity: XBigNum,
    val reason: UnresolvedReason,
    val description: String?,
)

/** The positions of a snapshot, with those that could not be resolved, received at [receivedAt]. */
data class PositionsReport(
    val positions: List<Position>,
    val unresolved: List<UnresolvedPosition>,
    val receivedAt: Instant,
)
