/*
 * A fieldless singleton; as a data object, its toString gives its name.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object UnsettledTransfers
