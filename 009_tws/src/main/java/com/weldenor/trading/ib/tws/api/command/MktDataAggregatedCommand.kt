/*
 * Turns one market data subscription into a flow of aggregated snapshots. It runs MktDataCommand
 * and converts each tick response into a MktDataSnapshotCommand tick. It keeps the latest tick of
 * each TickType in a map and separately remembers the tick request parameters and the market data
 * type. Once both of those have arrived, every incoming tick emits a MarketDataAggregated built
 * from the map and those two responses.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.IMPOSSIBLE
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqMktDataRequest
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickGenericResponse
import com.weldenor.trading.ib.tws.api.response.TickOptionComputationResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickReqParamsResponse
import com.weldenor.trading.ib.tws.api.response.TickSizeResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Holds the subscription parameters that execute hands to MktDataCommand for each collection of
 * the returned flow.
 */
data class MktDataAggregatedCommand(
    private val contract: IContract,
    private val comboLegs: List<ReqMktDataRequest.ComboLeg>,
    private val deltaNeutralContract: ReqMktDataRequest.DeltaNeutralContract?,
    private val genericTicks: List<String>,
    private val snapshot: Boolean,
    private val regulatorySnapshot: Boolean?,
    private val mktDataOptions: Map<String, String>
) : TwsCommand<Flow<MarketDataAggregated>> {
    /**
     * The work sits inside a flow builder, so the request is only started when a collector starts
     * collecting, and each new collection runs it again.
     */
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Flow<MarketDataAggregated> = flow {
        // Keyed by tick type, so a later tick replaces an earlier one of the same type; two
        // TickPrice responses for the same type leave only the second in the map.
        val ticks = mutableMapOf<TickType, MktDataSnapshotCommand.Tick>()
        // Both stay null until the matching response arrives, and they gate emission in collect.
        var tickReqParamsResponse: TickReqParamsResponse? = null
        var marketDataTypeResponse: MarketDataTypeResponse? = null
        val cmd =
            MktDataCommand(
                contract,
                deltaNeutralContract,
                genericTicks,
                snapshot,
                regulatorySnapshot,
                mktDataOptions
            )
        // Any response other than the listed tick kinds goes to IMPOSSIBLE; tick responses become
        // Tick values that flow on to collect.
        cmd.execute(streamToTws, responseFlow, state)
            .mapNotNull { response ->
                // Request parameters and market data type are only remembered, not emitted as ticks
                when (response) {
                    is TickGenericResponse -> MktDataSnapshotCommand.TickGeneric(response.tickType, response.value)
                    is TickOptionComputationResponse -> MktDataSnapshotCommand.TickOptionComputation(
                        response.tickType,
                        response.tickAttrib,
                        response.impliedVolatility, response.delta,
                        response.optPrice,
                        response.pvDividend,
                        response.gamma,
                        response.vega,
                        response.theta,
                        response.underlyingPrice
                    )
                    is TickPriceResponse -> MktDataSnapshotCommand.TickPrice(
                        response.tickType,
                        response.price, response.size,
                        response.attribs.canAutoExecute,
                        response.attribs.pastLimit,
                        response.attribs.preOpen,
                        false, false, false
                    )
                    is TickSizeResponse -> MktDataSnapshotCommand.TickSize(response.tickType, response.size)
                    is TickStringResponse -> MktDataSnapshotCommand.TickString(response.tickType, response.value)
                    is TickReqParamsResponse -> {
                        // Returning null makes mapNotNull drop this response, so it never reaches
                        // the tick map.
                        tickReqParamsResponse = response; null
                    }
                    is MarketDataTypeResponse -> {
                        marketDataTypeResponse = response; null
                    }
                    else -> IMPOSSIBLE("Unbekannter Response von MktDataCommand: $response")
                }
            }
            .collect { tick ->
                ticks[tick.type] = tick
                // Copying the captured vars into local vals lets the null check below smart-cast
                // them, which Kotlin does not allow for vars changed inside a lambda.
                val tickReq = tickReqParamsResponse
                val marketDataType = marketDataTypeResponse
                // Ticks that arrive before both responses are known are stored but not emitted;
                // for example, with three ticks before the parameters and one after, the first
                // emission holds all four.
                if (tickReq != null && marketDataType != null) {
                    // Emission happens only when a tick arrives, so the parameters alone never
                    // cause an emission.
                    emit(
                        MarketDataAggregated(
                            ticks,
                            marketDataType.marketDataType,
                            tickReq.minTick,
                            tickReq.bboExchange,
                            tickReq.snapshotPermissions
                        )
                    )
                }
            }
    }

}
