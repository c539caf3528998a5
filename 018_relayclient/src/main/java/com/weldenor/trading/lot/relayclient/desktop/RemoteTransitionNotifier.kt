/*
 * Receives each remote transition notification through a suspending callback.
 */
package com.weldenor.trading.lot.relayclient.desktop

interface RemoteTransitionNotifier {
    suspend fun onRemoteTransition(notification: RemoteTransitionNotification)
}
