package com.weldenor.trading.ib.tws.order

/** The order model of the common module, under the names the order package uses for it. */
typealias OrderType = com.weldenor.trading.common.contract.OrderType
/**
 * These are aliases, not copies: values are the common module's types and need no conversion.
 */
typealias TimeInForce = com.weldenor.trading.common.contract.TimeInForce
typealias AlgoStrategy = com.weldenor.trading.common.contract.AlgoStrategy
