/*
 * Runs several account-update subscriptions at once, each keyed by a request id that
 * requestIdToAccount maps to its account. Subscribing sends every request, and the collector
 * buffers account values per request id until that id is ended. Ending collection cancels the
 * subscriptions. The subscribed flag tells both the request and the end step whether anything is
 * active.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountValueResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<AccountUpdatesMultiCommand.FlowItem>.accountUpdatesMultiExecute(
    responseFlow: SharedFlow<Result<TwsResponse>>,
    requestIdToAccount: MutableMap<Int, String>,
    subscribed: Ref.BooleanRef,
    streamToTws: TwsOutputStream,
    state: TwsCommunicationState,
    ended: MutableSet<Int>,
    buffers: MutableMap<Int, MutableList<UpdateAccountValueResponse>>
) {
    // Sending inside onSubscription means replies cannot be missed. Because the SharedFlow never
    // completes normally, the end step runs on cancellation or failure and receives the cause.
    val upstream = responseFlow
        .onSubscription { requestAccountUpdatesMulti(requestIdToAccount, subscribed, streamToTws, state) }
        .dewrapExceptionAndThrow()
        .onCompletion { cause -> endAccountUpdatesMulti(subscribed, requestIdToAccount, streamToTws, state, cause) }

    @Suppress("DEPRECATION")
    upstream.collect(
        accountUpdatesMultiFlowCollector(requestIdToAccount, ended, this, buffers)
    )
}
