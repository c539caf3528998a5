/*
 * Handles remote transition notifications by first recording the transition in the relay
 * statistics under its cIdPub and strategy id, then writing an info log line with kind, display
 * name, controller label and parameter summary.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relayclient.desktop.RemoteTransitionNotification
import com.weldenor.trading.lot.relayclient.desktop.RemoteTransitionNotifier

/**
 * Zählt Remote-Transitions in der Statistik und protokolliert sie.
 */
internal object LegacyRemoteTransitionNotifier : RemoteTransitionNotifier {
    override suspend fun onRemoteTransition(notification: RemoteTransitionNotification) {
        RelayTransitionStats.record(notification.cIdPub, notification.strategyId)
        RelayManager.logger.info {
            "Remote-Transition: ${notification.kind} ${notification.displayName} durch «${notification.controllerLabel}» — ${notification.paramsSummary}"
        }
    }
}
