/*
 * Empty object whose class anchors the equity "messages" bundle lookup.
 */
package com.weldenor.trading.lot.app.view.strategy

internal object EquityMessagesBundle
