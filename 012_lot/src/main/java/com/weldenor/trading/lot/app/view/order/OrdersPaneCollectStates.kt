package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.onSubscription
import kotlin.jvm.internal.Ref

/**
 * Collects live order-state changes. [subscribed] is completed as soon as the subscription is
 * active; states that arrive before [indexReady] is set are kept in [buffer], later ones are
 * applied to the tree directly.
 */
internal suspend fun OrdersPane.collectStateChanges(
    orderManager: IOrderManager,
    subscribed: CompletableDeferred<Unit>,
    indexReady: Ref.BooleanRef,
    buffer: MutableList<OrderState>
) {
    // onSubscription completes subscribed only once collection is live, so a caller awaiting it
    // knows no later change is missed.
    orderManager.stateChanges
        .onSubscription { subscribed.complete(Unit) }
        .collect { newState ->
            if (!indexReady.element) synchronized(buffer) { buffer.add(newState) }
            // once the index is ready, apply live changes directly
            else applyStateUpdate(newState)
        }
}
