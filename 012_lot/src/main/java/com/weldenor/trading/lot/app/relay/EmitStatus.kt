package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.strategy.state.TitanStrategyState
import com.weldenor.trading.lot.relayclient.model.TitanParams

import kotlinx.coroutines.flow.update

/** Publishes the strategy state (+ params) as the current status snapshot. */
internal fun emitStatus(st: TitanStrategyState, params: TitanParams?) {
    // Replaces the whole snapshot with a fresh projection.
    TitanRemoteBinding.status.update { TitanRemoteBinding.project(st, params) }
}
