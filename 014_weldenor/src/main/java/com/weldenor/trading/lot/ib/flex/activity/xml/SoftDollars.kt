/*
 * A field-free singleton; as a data object, its toString prints its name.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object SoftDollars
