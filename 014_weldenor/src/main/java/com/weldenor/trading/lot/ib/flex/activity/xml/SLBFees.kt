/*
 * Collects the SLBFee child elements, listed inline, into one list that is passed through the
 * constructor.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import org.simpleframework.xml.ElementList

data class SLBFees(
	@param:ElementList(name = "SLBFee", inline = true, entry = "SLBFee")
	val sLBFees: List<SLBFee>,
)
