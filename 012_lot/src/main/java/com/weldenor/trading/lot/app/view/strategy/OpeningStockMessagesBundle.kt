/*
 * Declares an empty internal singleton object with no members.
 */
package com.weldenor.trading.lot.app.view.strategy

internal object OpeningStockMessagesBundle
