/*
 * Field-less singleton; being a data object gives it name-based toString and equality.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object DepositsOnHold
