/*
 * Writes the historical-ticks request: reqId, the full contract description, includeExpired, the
 * start and end of the window, the tick count, the tick kind, the two flags and a null options
 * field. It writes no version field and checks no server version, so the layout does not depend on
 * state.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.toTwsApi

/**
 * Asks for up to [numberOfTicks] historical ticks of [contract] between [startDateTime] and [endDateTime]
 * (message id 96), of kind [whatToShow] (TRADES, BID_ASK, MIDPOINT). No further options are sent.
 */
class ReqHistoricalTicksRequest(
    val reqId: Int,
    val contract: IContract,
    val includeExpired: Boolean = false,
    val startDateTime: String?,
    val endDateTime: String?,
    val numberOfTicks: Int,
    val whatToShow: String?,
    val useRTH: Boolean,
    val ignoreSize: Boolean,
    val miscOptions: Boolean = false,
) : TwsRequest {

    override val messageId: Int get() = 96

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(reqId)
        ostream.writeInt(contract.conId)
        ostream.writeString(contract.symbol)
        ostream.writeString(contract.secType)
        ostream.writeString(contract.lastTradeDateOrContractMonth)
        ostream.writeDecimal(contract.strike)
        ostream.writeString(contract.right?.toTwsApi())
        ostream.writeString(contract.multiplier)
        ostream.writeString(contract.exchange)
        ostream.writeString(contract.primaryExchange)
        ostream.writeString(contract.currency)
        ostream.writeString(contract.localSymbol)
        ostream.writeString(contract.tradingClass)
        // includeExpired defaults to false in the constructor, so a definite flag is always
        // written here.
        ostream.writeBoolean(includeExpired)
        // Either bound may be null, and both are passed on as they are.
        ostream.writeString(startDateTime)
        ostream.writeString(endDateTime)
        // numberOfTicks is written unchecked; it caps how many ticks the answer may hold.
        ostream.writeInt(numberOfTicks)
        ostream.writeString(whatToShow)
        ostream.writeBoolean(useRTH)
        // ignoreSize comes right after useRTH, and only their order tells these two booleans apart
        // on the wire.
        ostream.writeBoolean(ignoreSize)
        // no misc options
        ostream.writeString(null)
    }

    override fun toString(): String =
        "reqHistoricalTicks(reqId = $reqId, contract = $contract, start = $startDateTime, end = $endDateTime, numberOfTicks = $numberOfTicks, whatToShow = $whatToShow)"
}
