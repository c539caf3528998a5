/*
 * Unchecked exception for an unreachable broker; message and cause both have defaults.
 */
package com.weldenor.trading.common.contract

class BrokerUnavailableException(
    message: String = "Broker nicht erreichbar — Frage nicht beantwortbar",
    cause: Throwable? = null,
) : RuntimeException(message, cause)
