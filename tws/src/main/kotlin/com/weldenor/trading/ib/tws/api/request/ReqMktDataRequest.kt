/*
 * Builds the market-data subscription frame: version 11, the request id, then the contract. conId
 * and tradingClass go only to servers that know them. A BAG contract adds its legs, followed by a
 * delta-neutral block, the generic ticks as one comma list, the snapshot flags and the options.
 * Each optional field is guarded by a TwsApiVersion threshold checked against the server version
 * from state, so the same request yields a shorter frame for an older server.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.toTwsApi
import kotlin.math.abs

/**
 * Subscribes market data (message id 1) for [contract]: its fields, for a BAG its legs, an optional delta
 * neutral contract, the generic tick list, the snapshot flags and the options, each from the server version
 * that knows it.
 */
class ReqMktDataRequest(
    val requestId: Int,
    val contract: IContract,
    val comboLegs: List<ComboLeg> = contract.legs.map { (ratio, leg) ->
        ComboLeg(leg.conId ?: 0, abs(ratio), if (ratio < 0) "SELL" else "BUY", leg.exchange ?: "SMART")
    },
    val deltaNeutralContract: DeltaNeutralContract? = null,
    val genericTicks: List<String> = emptyList(),
    val snapshot: Boolean = false,
    val regulatorySnapshot: Boolean? = false,
    val mktDataOptions: Map<String, String> = emptyMap(),
) : TwsRequest {

    // The wire form of one leg. By default it is built from contract.legs: a negative ratio
    // becomes its absolute value with SELL (ratio -1 gives 1, SELL), a missing conId becomes 0,
    // and a missing exchange becomes SMART.
    data class ComboLeg(val conId: Int, val ratio: Int, val action: String, val exchange: String)

    // Sent only to servers from MIN_SERVER_VER_DELTA_NEUTRAL on, with delta and price written as
    // decimals.
    data class DeltaNeutralContract(val conId: Int, val delta: XBigNum, val price: XBigNum)

    override val messageId: Int get() = 1

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Requires the server version stored by the handshake; without it the !! throws before any
        // field is written.
        val sv = state.apiVersion!!
        ostream.writeInt(VERSION)
        ostream.writeInt(requestId)
        // Below MIN_SERVER_VER_REQ_MKT_DATA_CONID the contract is identified by its other fields
        // alone.
        if (sv >= TwsApiVersion.MIN_SERVER_VER_REQ_MKT_DATA_CONID.number) ostream.writeInt(contract.conId)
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
        if (sv >= TwsApiVersion.MIN_SERVER_VER_TRADING_CLASS.number) ostream.writeString(contract.tradingClass)
        // comboLegs is written only when secType is "BAG". A list passed for any other contract is
        // ignored, and a BAG with no legs writes a count of 0.
        if (contract.secType == "BAG") {
            ostream.writeInt(comboLegs.size)
            comboLegs.forEach {
                ostream.writeInt(it.conId)
                ostream.writeInt(it.ratio)
                ostream.writeString(it.action)
                ostream.writeString(it.exchange)
            }
        }
        if (sv >= TwsApiVersion.MIN_SERVER_VER_DELTA_NEUTRAL.number) {
            // A presence flag comes first. It is false alone when there is no delta-neutral
            // contract, and true followed by conId, delta and price when there is one.
            ostream.writeBoolean(deltaNeutralContract != null)
            deltaNeutralContract?.let {
                ostream.writeInt(it.conId)
                ostream.writeDecimal(it.delta)
                ostream.writeDecimal(it.price)
            }
        }
        // An empty list gives an empty string, and ticks ["A", "B"] give "A,B".
        ostream.writeString(genericTicks.joinToString(","))
        ostream.writeBoolean(snapshot)
        // A null regulatorySnapshot is sent as false.
        if (sv >= TwsApiVersion.MIN_SERVER_VER_REQ_SMART_COMPONENTS.number) ostream.writeBoolean(regulatorySnapshot ?: false)
        // The whole options map is handed to writeTagValues, which decides its wire form.
        if (sv >= TwsApiVersion.MIN_SERVER_VER_LINKING.number) ostream.writeTagValues(mktDataOptions)
    }

    override fun toString(): String =
        "reqMktData(requestId = $requestId, contract = $contract, genericTicks = $genericTicks, snapshot = $snapshot)"

    private companion object {
        const val VERSION = 11
    }
}
