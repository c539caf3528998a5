/*
 * Bundles one remote strategy transition for notification. It holds the controller label, the
 * cIdPub bytes, the strategy and its display name, the direction, optional params with a text
 * summary, and the resulting status.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategyParams

class RemoteTransitionNotification(
    val controllerLabel: String,
    val cIdPub: ByteArray,
    val strategyId: StrategyId,
    val displayName: String,
    val kind: RemoteTransitionKind,
    val params: StrategyParams?,
    val paramsSummary: String,
    val status: RemoteStrategyStatus,
)
