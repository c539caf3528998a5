/*
 * Writes the historical-bars request, whose layout depends on the server version from state.
 * Servers below MIN_SERVER_VER_SYNT_REALTIME_BARS get a leading version 6 and no keepUpToDate.
 * Newer servers get keepUpToDate and no version. Between these come, in fixed order, the contract,
 * the time window, the bar size and the display options, and a BAG contract adds its legs.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.toTwsApi
import kotlin.math.abs

/**
 * Asks for historical bars of [contract] (message id 20): bars of [barSize] over [duration] up to
 * [endDateTime] (null: now), only regular trading hours when [rthOnly] is 1; with [keepUpToDate] TWS goes
 * on sending the current bar. Answered by HistoricalDataResponse (and HistoricalDataUpdateResponse).
 */
class ReqHistoricalDataRequest(
    val requestId: Int,
    val contract: IContract,
    val includeExpired: Boolean?,
    val endDateTime: String?,
    val barSize: BarSize,
    val duration: String?,
    val rthOnly: Int,
    val whatToShow: String?,
    val formatDate: Int?,
    val keepUpToDate: Boolean,
    val chartOptions: String?,
) : TwsRequest {

    override val messageId: Int get() = 20

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Requires the server version from the handshake; without it the !! throws.
        val sv = state.apiVersion!!
        // This uses the same threshold as keepUpToDate below, so each frame carries exactly one of
        // the two fields.
        if (sv < TwsApiVersion.MIN_SERVER_VER_SYNT_REALTIME_BARS.number) ostream.writeInt(6)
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
        ostream.writeBoolean(includeExpired ?: false)
        ostream.writeString(endDateTime)
        // The bar size is sent as its twsLiteral, not its enum name.
        ostream.writeString(barSize.twsLiteral)
        ostream.writeString(duration)
        ostream.writeInt(rthOnly)
        ostream.writeString(whatToShow)
        ostream.writeInt(formatDate)
        // Legs are sent only when secType is exactly "BAG"; for any other type contract.legs is
        // ignored. A BAG with no legs sends a count of 0.
        if (contract.secType == "BAG") {
            ostream.writeInt(contract.legs.size)
            contract.legs.forEach { (ratio, leg) ->
                ostream.writeInt(leg.conId)
                // A leg's ratio carries the side in its sign. A ratio of -2 goes out as 2 with
                // SELL, and a ratio of 3 as 3 with BUY. A ratio of 0 counts as BUY.
                ostream.writeInt(abs(ratio))
                ostream.writeString(if (ratio < 0) "SELL" else "BUY")
                ostream.writeString(leg.exchange)
            }
        }
        if (sv >= TwsApiVersion.MIN_SERVER_VER_SYNT_REALTIME_BARS.number) ostream.writeBoolean(keepUpToDate)
        // chartOptions closes the frame for every server version.
        ostream.writeString(chartOptions)
    }

    override fun toString(): String =
        "reqHistoricalData(requestId = $requestId, contract = $contract, endDateTime = $endDateTime, barSize = $barSize, duration = $duration, whatToShow = $whatToShow, keepUpToDate = $keepUpToDate)"
}
