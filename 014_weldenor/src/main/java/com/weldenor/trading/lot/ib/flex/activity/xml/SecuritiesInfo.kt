/*
 * Holds the SecurityInfo entries read inline from repeated child elements, without any wrapper
 * tag.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import org.simpleframework.xml.ElementList

data class SecuritiesInfo(
	@param:ElementList(name = "SecurityInfo", inline = true, entry = "SecurityInfo")
	val securitiesInfo: List<SecurityInfo>,
)
