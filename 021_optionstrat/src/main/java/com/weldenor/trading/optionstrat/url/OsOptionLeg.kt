/*
 * A parsed leg on one option; its price defaults to null when not given.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option

data class OsOptionLeg(
    val option: Option,
    override val size: XBigNum,
    override val price: XBigNum? = null,
) : OsLeg()
