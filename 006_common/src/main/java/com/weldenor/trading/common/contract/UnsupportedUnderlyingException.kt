/*
 * Runtime exception carrying the rejected Underlying, with a default German message that includes
 * that underlying's symbol.
 */
package com.weldenor.trading.common.contract

class UnsupportedUnderlyingException(
    val underlying: Underlying,
    message: String = "Underlying ${underlying.symbol} wird von diesem Broker nicht unterstützt",
    cause: Throwable? = null
) : RuntimeException(message, cause)
