package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract

/** One leg of an order: a contract and its signed quantity per unit of the order (negative sells). */
data class ContractLot(
    val contract: Contract,
    val quantity: XBigNum,
)
