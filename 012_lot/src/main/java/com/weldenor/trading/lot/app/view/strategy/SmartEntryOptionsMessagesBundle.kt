package com.weldenor.trading.lot.app.view.strategy

/**
 * Marker for the message bundle with the `smartEntryOptions.*` prefix.
 */
internal object SmartEntryOptionsMessagesBundle
