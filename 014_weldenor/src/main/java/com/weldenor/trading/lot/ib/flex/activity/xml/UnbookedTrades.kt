/*
 * Declares the unbooked-trades section as a singleton carrying no data.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object UnbookedTrades
