/*
 * Wraps the inline SLBOpenContract elements into a single list that the parser fills through the
 * constructor.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import org.simpleframework.xml.ElementList

data class SLBOpenContracts(
	@param:ElementList(name = "SLBOpenContract", inline = true, entry = "SLBOpenContract")
	val slbOpenContracts: List<SLBOpenContract>,
)
