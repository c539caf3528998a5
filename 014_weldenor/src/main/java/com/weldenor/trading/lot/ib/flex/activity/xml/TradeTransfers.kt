/*
 * A stateless singleton with no fields to hold data.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object TradeTransfers
