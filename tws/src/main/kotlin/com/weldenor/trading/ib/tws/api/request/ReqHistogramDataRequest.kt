/*
 * Writes the histogram request with the same contract field sequence as the head-timestamp
 * request, followed by includeExpired, useRTH and the time period text. It writes no version field
 * and checks no server version, so the frame does not depend on state.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.toTwsApi

/**
 * Asks for the volume histogram of [contract] over [timePeriod], e.g. "3 days" (message id 88); answered
 * by a HistogramDataResponse.
 */
class ReqHistogramDataRequest(
    val requestId: Int,
    val contract: IContract,
    val includeExpired: Boolean?,
    val useRTH: Boolean,
    val timePeriod: String,
) : TwsRequest {

    override val messageId: Int get() = 88

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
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
        // A null includeExpired is sent as false.
        ostream.writeBoolean(includeExpired ?: false)
        ostream.writeBoolean(useRTH)
        // timePeriod is sent verbatim, so its format (a count, a blank and a unit, as in "3 days")
        // is up to the caller.
        ostream.writeString(timePeriod)
    }

    override fun toString(): String = "reqHistogramData(requestId = $requestId, contract = $contract, useRTH = $useRTH, timePeriod = $timePeriod)"
}
