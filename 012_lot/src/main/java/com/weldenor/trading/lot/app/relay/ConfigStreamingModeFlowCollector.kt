/*
 * Maps each incoming configuration state to its streaming mode's masksPnl flag and forwards that
 * Boolean to the wrapped collector.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.config.PreConfiguration

import kotlinx.coroutines.flow.FlowCollector

internal class ConfigStreamingModeFlowCollector<T>(
    val thisUnsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<PreConfiguration.ConfigState> {
    override suspend fun emit(value: PreConfiguration.ConfigState) = thisUnsafeFlow.emit(value.streamingMode.masksPnl)
}
