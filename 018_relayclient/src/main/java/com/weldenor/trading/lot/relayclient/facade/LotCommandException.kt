package com.weldenor.trading.lot.relayclient.facade

/** A failed lot command, carrying its error code and an optional message. */
class LotCommandException(
    val code: String,
    val msg: String? = null,
) : Exception("$code${if (msg != null) ": $msg" else ""}") {
    /**
     * Error codes for failures raised on the client side rather than by the controller.
     */
    companion object {
        const val TIMEOUT: String = "TIMEOUT"
        const val SESSION_CLOSED: String = "SESSION_CLOSED"
    }
}
