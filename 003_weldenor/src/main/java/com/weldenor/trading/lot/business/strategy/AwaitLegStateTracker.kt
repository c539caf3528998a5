/*
 * Logs an order's state only when its class differs from the last one logged, and mirrors the
 * state into the strategy's message. The last logged class name sits in a shared Ref, so repeated
 * polls of the same state stay silent. Pending and Active states change the message; other states
 * leave it unchanged.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/**
 * Protokolliert Statuswechsel einer Order und setzt die passende Statusmeldung der Strategie.
 */
private class AwaitLegStateTracker(
    private val lastLogged: Ref.ObjectRef<String?>,
    private val strategy: MMSStrategy,
    private val label: OrderLabel,
    private val symbol: String,
) {
    operator fun invoke(it: OrderState) {
        val name = it::class.simpleName
        // The check uses the class name only, so a second Active state with different fields is
        // not logged again.
        if (name != lastLogged.element) {
            lastLogged.element = name
            MMSStrategy.logger.info { "MMS ${label.name.lowercase().replaceFirstChar { c -> c.uppercase() }}-Order $symbol: $it" }
        }
        when (it) {
            is OrderState.Pending -> strategy.state.update { st ->
                st.copy(message = MmsMessage.OrderProcessing(label))
            }

            is OrderState.Active -> {
                // Filled, Cancelled and PartiallyCancelled can reach this branch, but they keep
                // the current message instead of showing "awaiting fill".
                if (it !is OrderState.Filled && it !is OrderState.Cancelled && it !is OrderState.PartiallyCancelled) {
                    strategy.state.update { st ->
                        st.copy(message = MmsMessage.OrderActiveAwaitingFill(label))
                    }
                }
            }

            else -> {}
        }
    }
}
