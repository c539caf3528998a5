/*
 * Turns the shared TWS response stream into a cold flow of positions for one collector at a time.
 * Each collection writes a positions request once it is subscribed to the shared responses. It
 * buffers position responses until the end marker, emits them as one Initial item, and emits each
 * later position as an Update. When collection ends, it sends a cancel request only if the
 * positions request was written.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelPositionsRequest
import com.weldenor.trading.ib.tws.api.request.ReqPositionsRequest
import com.weldenor.trading.ib.tws.api.response.PositionEndResponse
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

data object ListenForPositionsCommand : TwsCommand<Flow<ListenForPositionsCommand.FlowItem>> {

    sealed interface FlowItem
    data class Initial(val initial:List<PositionResponse>): FlowItem
    data class Update(val pos: PositionResponse): FlowItem

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): Flow<FlowItem> {

        // These local variables are created inside the flow builder, so each collector gets its
        // own buffer and flags.
        return flow {
            var receivedPositionEnd = false
            val initialPositions = mutableListOf<PositionResponse>()
            var subscribed = false

            responseFlow
                .onSubscription {
                    // The request is written only after subscribing, so replies that arrive at
                    // once cannot be missed.
                    RequestParser.writeRequest(
                        streamToTws,
                        ReqPositionsRequest(),
                        state
                    )
                    // Set only after the write returns; if the write throws, no cancel request
                    // follows.
                    subscribed = true
                }
                .dewrapExceptionAndThrow()
                .onCompletion {
                    if(subscribed) {
                        unsubscribeQuietly {
                            RequestParser.writeRequest(
                                streamToTws,
                                request = CancelPositionsRequest(),
                                state = state
                            )
                        }
                    }
                }
                .collect {
                    // Positions before positionEnd form the initial snapshot, later ones are emitted as updates
                    when(it) {
                        is PositionEndResponse -> {
                            // A second end marker fails the flow with IllegalArgumentException.
                            require(!receivedPositionEnd) { "positionEnd kann nicht mehrmals zurückgegeben werden werden." }
                            receivedPositionEnd = true

                            emit(Initial(initialPositions))
                        }
                        is PositionResponse -> {
                            // For example, P1, P2, end, P3 yields Initial([P1, P2]) and then
                            // Update(P3).
                            if(receivedPositionEnd) {
                                emit(Update(it))
                            } else {
                                initialPositions.add(it)
                            }
                        }
                        else -> {}
                    }
                }
        }

    }
}
