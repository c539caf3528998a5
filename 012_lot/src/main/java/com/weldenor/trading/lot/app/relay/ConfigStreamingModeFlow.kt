package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.config.PreConfiguration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projiziert den Konfigurationszustand auf das Flag, ob der
 * Streaming-Modus die PnL maskiert.
 */
internal class ConfigStreamingModeFlow(
    val thisUnsafeTransform: Flow<PreConfiguration.ConfigState>,
) : Flow<Boolean> {
    /**
     * Each collect starts a new collection of the upstream config flow and wraps the given
     * collector, so every config state comes out as one Boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = thisUnsafeTransform.collect(ConfigStreamingModeFlowCollector<Boolean>(collector))
}
