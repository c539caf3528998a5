/*
 * Requests a one-time market data snapshot for a contract and returns a single aggregated result.
 * It does this by building a MktDataAggregatedCommand with the same arguments and snapshot forced
 * to true, then waiting for that command's flow to finish. Generic ticks are rejected when the
 * object is constructed. The nested sealed Tick hierarchy models the kinds of tick values, each
 * tagged with its TickType.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqMktDataRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.last

data class MktDataSnapshotCommand(
    val contract: IContract,
    val comboLegs: List<ReqMktDataRequest.ComboLeg>,
    val deltaNeutralContract: ReqMktDataRequest.DeltaNeutralContract?,
    // ATTENTION: There are no generic ticks available for snapshot market data requests!
    val genericTicks: List<String>,
    val regulatorySnapshot: Boolean?,
    val mktDataOptions: Map<String, String>,
) : TwsCommand<MarketDataAggregated> {

    /**
     * Construction with any generic tick fails with IllegalArgumentException, so execute never
     * forwards a non-empty list.
     */
    init {
        require(genericTicks.isEmpty()) { "Allgemeine Ticks stehen nicht bei Snapshot-Marktdaten zur Verfügung.}" }
    }

    /**
     * last() suspends until the delegated flow completes and yields only its final emission,
     * dropping intermediate aggregates. If the flow completes without emitting, last() throws
     * NoSuchElementException.
     */
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ) = MktDataAggregatedCommand(
        contract,
        comboLegs,
        deltaNeutralContract,
        genericTicks,
        snapshot = true,
        regulatorySnapshot,
        mktDataOptions,
    ).execute(streamToTws, responseFlow, state).last()

    /**
     * The subclasses override type, so it also becomes part of each data class's equals, hashCode
     * and copy.
     */
    sealed class Tick(
        open val type: TickType,
    )

    data class TickPrice(
        override val type: TickType,
        val rawPrice: XBigNum?,
        val size: XBigNum?,
        val canAutoExecute: Boolean?,
        val pastLimit: Boolean?,
        val preOpen: Boolean?,
        val unreported: Boolean?,
        val bidPastLow: Boolean?,
        val askPastHigh: Boolean?,
    ) : Tick(type) {
        // For example, rawPrice -1 with size 0 gives null. rawPrice 0 with size null gives 0,
        // since null is not equal to ZERO. rawPrice 5 with size 0 gives 5.
        val price: XBigNum?
            get() = rawPrice?.let { price ->
                // NOTE: A size of zero together with a price of 0 or -1 is treated as no price at all
                if (size == XBigNum.ZERO && (price == XBigNum.ZERO || price == XBigNum.MINUS_ONE)) {
                    null
                } else {
                    price
                }
            }
    }

    data class TickSize(
        override val type: TickType,
        val value: XBigNum?,
    ) : Tick(type)

    data class TickOptionComputation(
        override val type: TickType,
        val tickAttrib: Int?,
        val impliedVolatility: XBigNum?,
        val delta: XBigNum?,
        val optPrice: XBigNum?,
        val pvDividend: XBigNum?,
        val gamma: XBigNum?,
        val vega: XBigNum?,
        val theta: XBigNum?,
        val undPric: XBigNum?,
    ) : Tick(type)

    data class TickGeneric(
        override val type: TickType,
        val value: XBigNum?,
    ) : Tick(type)

    data class TickString(
        override val type: TickType,
        val value: String?,
    ) : Tick(type)

    /**
     * Every field except type is nullable, so consumers must handle absent values.
     */
    data class TickEFP(
        override val type: TickType,
        val basicsPoint: XBigNum?,
        val formattedBasisPoints: String?,
        val impliedFuture: XBigNum?,
        val holdDays: Int?,
        val futureLastTradeDate: String?,
        val dividendImpact: XBigNum?,
        val dividendsToLastTradeDate: XBigNum?,
    ) : Tick(type)
}
