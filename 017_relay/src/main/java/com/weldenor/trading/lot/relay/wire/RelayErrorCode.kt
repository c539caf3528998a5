/*
 * String constants for relay error codes; each value is spelled the same as its constant's name,
 * so the Kotlin identifier and the wire string match.
 */
package com.weldenor.trading.lot.relay.wire

/**
 * Each code is a const val, so it is a compile-time constant inlined wherever it is used.
 */
public object RelayErrorCode {
    public const val BAD_VERSION: String = "BAD_VERSION"
    public const val RATE_LIMIT: String = "RATE_LIMIT"
    public const val HOST_TAKEN: String = "HOST_TAKEN"
    public const val SID_EXPIRED: String = "SID_EXPIRED"
    public const val SID_FULL: String = "SID_FULL"
    public const val STREAM_LIMIT: String = "STREAM_LIMIT"
    public const val TOO_LARGE: String = "TOO_LARGE"
    public const val MALFORMED: String = "MALFORMED"
}
