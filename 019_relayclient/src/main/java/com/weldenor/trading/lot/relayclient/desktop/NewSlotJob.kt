package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

/**
 * Konsumiert Status-Updates rate-limited.
 */
internal suspend fun LotEventPublisher.newSlotJob(channel: Channel<RemoteStrategyStatus>) {
    // The loop runs until the channel is closed and drained.
    for (status in channel) {
        try {
            // A failed send still goes through the delay below, so errors cannot speed up
            // publishing.
            send(LotEventPublisher.toEvent(status))
        } catch (e: Exception) {
            // Sendefehler werden ignoriert; das naechste Update folgt.
        }
        // Rate-Limit: mindestens config.minUpdateInterval zwischen zwei publizierten Updates.
        delay(config.minUpdateInterval)
    }
}
