/*
 * Streams account updates for one command. Subscribing to the shared TWS response flow sends the
 * request. Each response then goes to a collector that buffers portfolio and account values by
 * account and emits items to this collector. Stopping collection ends the subscription. The caller
 * owns the subscribed flag, the ended-account set and both maps, so the request, the end call and
 * the collector all share them.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.PortfolioValueResponse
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
internal suspend fun FlowCollector<AccountUpdatesCommand.FlowItem>.accountUpdatesExecute(
    responseFlow: SharedFlow<Result<TwsResponse>>,
    command: AccountUpdatesCommand,
    streamToTws: TwsOutputStream,
    state: TwsCommunicationState,
    subscribed: Ref.BooleanRef,
    endedAccounts: MutableSet<String>,
    portfolioValues: MutableMap<String, MutableList<PortfolioValueResponse>>,
    accountValues: MutableMap<String, MutableList<UpdateAccountValueResponse>>
) {
    // The request is sent in onSubscription, after this collector is registered on the SharedFlow,
    // so replies to it cannot be emitted unheard. A SharedFlow never completes on its own, so
    // onCompletion runs only on cancellation or an exception and passes that cause to
    // endAccountUpdates.
    val upstream = responseFlow
        .onSubscription { requestAccountUpdates(command, streamToTws, state, subscribed) }
        .dewrapExceptionAndThrow()
        .onCompletion { cause -> endAccountUpdates(subscribed, command, streamToTws, state, cause) }

    // Values the collector emits reach downstream through this, the receiver.
    @Suppress("DEPRECATION")
    upstream.collect(
        accountUpdatesFlowCollector(endedAccounts, this, portfolioValues, accountValues)
    )
}
