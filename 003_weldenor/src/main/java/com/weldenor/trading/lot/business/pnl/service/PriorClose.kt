package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate

/**
 * A listing's close price on a prior [day].
 */
data class PriorClose(val price: XBigNum, val day: LocalDate)
