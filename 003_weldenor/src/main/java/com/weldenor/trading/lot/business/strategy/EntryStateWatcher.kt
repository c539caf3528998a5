package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/** Polls [entryState] while it stays Pending; any other state, or none, ends the watch. */
class EntryStateWatcher(
    private val entryState: Ref.ObjectRef<OrderState?>,
    private val orderManager: IOrderManager,
) {
    suspend operator fun invoke() {
        // The state is shared through a Ref, so the caller sees every polled update and the final
        // state once the loop exits.
        while (entryState.element is OrderState.Pending) {
            delay(500L)
            // The null check is only there for the compiler, because the loop condition already
            // rules out null; if it ever were null, the watch would end.
            entryState.element = orderManager.currentState(entryState.element ?: break)
        }
    }
}
