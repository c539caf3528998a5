/*
 * Gathers the SalesTax entries, which sit inline as repeated child elements, into one list.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import org.simpleframework.xml.ElementList

data class SalesTaxes(
	@param:ElementList(name = "SalesTax", inline = true, entry = "SalesTax")
	val salesTaxes: List<SalesTax>,
)
