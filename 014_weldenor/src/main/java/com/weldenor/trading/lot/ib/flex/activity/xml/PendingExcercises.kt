/*
 * A stateless singleton marker whose only instance carries no data.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object PendingExcercises
