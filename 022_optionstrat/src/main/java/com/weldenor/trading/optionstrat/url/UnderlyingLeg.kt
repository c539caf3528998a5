/*
 * Pairs an Underlying with a size and a price that defaults to null.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Underlying

data class UnderlyingLeg(
	val underlying: Underlying,
	override val size: XBigNum,
	override val price: XBigNum? = null,
) : Leg()
