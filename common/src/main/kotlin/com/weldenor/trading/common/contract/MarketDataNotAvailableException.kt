package com.weldenor.trading.common.contract

/**
 * The broker delivers no market data for a request; [reason] tells why, so callers can ask the user for
 * the missing subscription or permission.
 */
class MarketDataNotAvailableException(
    message: String,
    val reason: Reason = Reason.UNKNOWN,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    /**
     * Lets callers tell a missing subscription from missing permission or absent data without
     * parsing the message.
     */
    enum class Reason {
        /** No market data subscription for the instrument. */
        NO_SUBSCRIPTION,

        /** Delayed market data is not enabled for the account. */
        DELAYED_NOT_ENABLED,

        /** Subscribed, but there is no data for the request. */
        NO_DATA,

        /**
         * Default when the cause matches none of the reasons above; callers cannot ask for
         * anything specific.
         */
        UNKNOWN,
    }
}
