/*
 * Forwards each strategy binding's status to the event publisher. Invoke launches one collector
 * per binding in the given scope and returns without waiting for them.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relayclient.desktop.LotEventPublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class RelayManagerEnsureStarted25(
    private val publisher: LotEventPublisher,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // combine emits nothing until both flows have produced a value. If licensed goes false and
        // then true again, the latest status is published once more.
        RelayStrategyHandlers.bindings.forEach { binding ->
            scope.launch {
                // Statuses are only published while the strategy is licensed.
                combine(binding.status, binding.licensed) { status, licensed ->
                    if (licensed) status else null
                }.collect { status ->
                    if (status != null) publisher.publish(status)
                }
            }
        }
    }
}
