/*
 * Declares an empty internal singleton object, visible only within its own module.
 */
package com.weldenor.trading.lot.app.view.trades

internal object TradesBundle {
}
