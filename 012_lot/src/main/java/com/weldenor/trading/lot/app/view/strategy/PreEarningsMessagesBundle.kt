package com.weldenor.trading.lot.app.view.strategy

/**
 * Holder for the pre-earnings strategy's messages.
 */
internal object PreEarningsMessagesBundle
