/*
 * Writes the head-timestamp request as reqId, the full contract description, the two flags,
 * whatToShow and formatDate. Unlike most requests, it writes no version field and checks no server
 * version, so the layout is the same for all servers.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.toTwsApi

/**
 * Asks for the earliest data point TWS holds for [contract] and [whatToShow] (message id 87); answered by a
 * HeadTimestampResponse. [formatDate] 1 gives a date-time text, 2 epoch seconds.
 */
class ReqHeadTimestampRequest(
    val reqId: Int,
    val contract: IContract,
    val includeExpired: Boolean,
    val useRTH: Boolean,
    val whatToShow: String,
    val formatDate: Int,
) : TwsRequest {

    override val messageId: Int get() = 87

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(reqId)
        ostream.writeInt(contract.conId)
        ostream.writeString(contract.symbol)
        ostream.writeString(contract.secType)
        ostream.writeString(contract.lastTradeDateOrContractMonth)
        ostream.writeDecimal(contract.strike)
        // right is written as null when the contract has none; otherwise toTwsApi supplies its
        // wire code.
        ostream.writeString(contract.right?.toTwsApi())
        ostream.writeString(contract.multiplier)
        ostream.writeString(contract.exchange)
        ostream.writeString(contract.primaryExchange)
        ostream.writeString(contract.currency)
        ostream.writeString(contract.localSymbol)
        ostream.writeString(contract.tradingClass)
        ostream.writeBoolean(includeExpired)
        ostream.writeBoolean(useRTH)
        ostream.writeString(whatToShow)
        // formatDate goes out unchecked, so values other than 1 and 2 reach TWS as they are.
        ostream.writeInt(formatDate)
    }

    override fun toString(): String =
        "reqHeadTimestamp(reqId = $reqId, contract = $contract, useRTH = $useRTH, whatToShow = $whatToShow, formatDate = $formatDate)"
}
