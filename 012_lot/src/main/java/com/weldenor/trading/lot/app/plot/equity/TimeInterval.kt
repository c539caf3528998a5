/*
 * Enumerates the calendar and clock units used to bucket time.
 */
package com.weldenor.trading.lot.app.plot.equity

enum class TimeInterval { HOUR, DAY, WEEK, MONTH, YEAR }
