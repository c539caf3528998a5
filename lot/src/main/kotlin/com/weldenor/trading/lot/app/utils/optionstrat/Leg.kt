package com.weldenor.trading.lot.app.utils.optionstrat

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract

/** One leg of an [OptionStratUrlBuilder] URL: the contract, its signed size and an optional price. */
internal data class Leg(val contract: Contract, val size: XBigNum, val price: XBigNum?)
