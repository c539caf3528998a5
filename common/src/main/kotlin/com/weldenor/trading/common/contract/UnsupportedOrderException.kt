package com.weldenor.trading.common.contract

/** Feature of an order that a broker may not support. */
enum class OrderFeature {
    /**
     * Tells callers which part of the order to change without parsing the message.
     */
    ORDER_TYPE,
    TIME_IN_FORCE,
    TRADING_HOURS,
    ALGO_STRATEGY,
    CONDITIONS,
    COMBO,
    FRACTIONAL_QUANTITY,
}

/** The broker cannot place an order because it does not support [feature]; the message says what exactly. */
class UnsupportedOrderException(
    message: String,
    val feature: OrderFeature,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
