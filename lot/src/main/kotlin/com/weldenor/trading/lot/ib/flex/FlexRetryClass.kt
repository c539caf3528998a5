package com.weldenor.trading.lot.ib.flex

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * How a Flex web service error code is handled: the statement is still being generated or the
 * service asks to slow down (polled again after [delay]), the data for the statement is not ready
 * yet (polling stops, the task tries again later), or the request can't succeed (polling stops).
 */
enum class FlexRetryClass(val delay: Duration) {
    /** 1001, 1004, 1019, 1021: the statement is being generated or can't be fetched just now. */
    IN_PROGRESS(10.seconds),

    /** 1009, 1018: the server is under heavy load, or too many requests were made with the token. */
    THROTTLED(1.minutes),

    /** 1003, 1005..1008: the statement, settlement or P/L data is not available yet. */
    DATA_NOT_READY(Duration.ZERO),

    /** Invalid or expired token, invalid query, account or reference code, IP restriction, or no code. */
    PERMANENT(Duration.ZERO);

    companion object {
        /**
         * A null code and any code not listed fall to PERMANENT, so polling stops instead of
         * repeating a request that cannot succeed.
         */
        fun of(code: Int?): FlexRetryClass = when (code) {
            // Only IN_PROGRESS and THROTTLED poll again. Their delay is the wait before the next
            // request.
            1001, 1004, 1019, 1021 -> IN_PROGRESS
            1009, 1018 -> THROTTLED
            1003, 1005, 1006, 1007, 1008 -> DATA_NOT_READY
            else -> PERMANENT
        }
    }
}
