/*
 * Pairs an Option with a size and an optional price, null by default.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option

data class OptionLeg(
	val option: Option,
	override val size: XBigNum,
	override val price: XBigNum? = null,
) : Leg()
