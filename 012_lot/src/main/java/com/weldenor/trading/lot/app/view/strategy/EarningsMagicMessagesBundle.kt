package com.weldenor.trading.lot.app.view.strategy

/**
 * Anchor class passed to I18n to locate the "messages" resource bundle.
 */
internal object EarningsMagicMessagesBundle
