package com.weldenor.trading.lot.business.strategy.state

/**
 * SPX iron condor alerts.
 *
 * [StopHit] / [MonitoringLost] are SPX-only, so they live here rather than on the shared
 * [StrategyAlert].
 */
sealed interface SpxIronCondorAlert : StrategyAlert {
    /** The stop was hit: the cost to close reached [closeCost] against the stop level [stopLevel]. */
    data class StopHit(val closeCost: String, val stopLevel: String) : SpxIronCondorAlert

    /** Monitoring of the position has been lost. */
    data object MonitoringLost : SpxIronCondorAlert
}
