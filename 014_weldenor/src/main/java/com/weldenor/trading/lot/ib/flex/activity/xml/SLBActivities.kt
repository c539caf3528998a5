/*
 * Holds the SLBActivity entries, which are read straight from repeated child elements with no
 * wrapper tag.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import org.simpleframework.xml.ElementList

data class SLBActivities(
	@param:ElementList(name = "SLBActivity", inline = true, entry = "SLBActivity")
	val sLBActivities: List<SLBActivity>,
)
