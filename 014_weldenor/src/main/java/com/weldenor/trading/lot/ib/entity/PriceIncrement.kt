package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Price Increments as defined by IB Tws Api ContractDetails for certain ContractDetails.marketRuleId
 */
data class PriceIncrement(val lowEdge: XBigNum, val increment: XBigNum)
