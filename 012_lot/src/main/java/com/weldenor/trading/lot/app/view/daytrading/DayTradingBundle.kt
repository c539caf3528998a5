/*
 * Declares an empty internal singleton object with no members.
 */
package com.weldenor.trading.lot.app.view.daytrading

internal object DayTradingBundle
