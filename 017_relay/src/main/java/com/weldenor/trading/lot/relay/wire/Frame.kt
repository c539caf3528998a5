package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.Serializable

/** Union of all relay-protocol frames. */
@Serializable
sealed interface Frame {
    /**
     * Every frame carries this field; both close and error frames default to 1.
     */
    val v: Int
}
