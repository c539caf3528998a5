/*
 * Wraps a non-null, possibly empty list of ComplexPosition records.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class ComplexPositions(val complexPositions: List<ComplexPosition>) {
}
