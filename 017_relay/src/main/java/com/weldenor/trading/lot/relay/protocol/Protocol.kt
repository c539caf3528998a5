/*
 * Gathers the protocol's fixed values in one object: the version, label and signature strings, the
 * QR scheme, an error code, timeouts and size limits. The const entries are inlined into each
 * caller at compile time, so changing one means rebuilding those callers. The Duration entries are
 * ordinary vals read at runtime.
 */
package com.weldenor.trading.lot.relay.protocol

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Protocol constants, labels, signature strings, timeouts, limits.
 */
object Protocol {

    // ── Protocol ─────────────────────────────────────────
    const val VERSION = 1

    // ── Labels ──────────────────────────────────────────
    const val LABEL_HELLO = "lot-hello-v1"
    /**
     * Each label ends in -v1 like VERSION, but they are separate literals, so changing VERSION
     * leaves them unchanged.
     */
    const val LABEL_PAIR = "lot-pair-v1"
    const val LABEL_PAIR_C2D = "lot-pair-c2d-v1"
    const val LABEL_PAIR_D2C = "lot-pair-d2c-v1"
    const val LABEL_LOOKUP = "lot-lookup-v1"
    const val LABEL_SAS = "lot-pair-sas-v1"
    const val LABEL_RESUME = "lot-resume-v1"
    const val LABEL_C2D = "lot-c2d-v1"
    const val LABEL_D2C = "lot-d2c-v1"
    const val LABEL_FIN = "lot-fin-v1"
    const val LABEL_FIN_C = "lot-fin-c-v1"
    const val LABEL_HINT = "lot-hint-v1"
    const val LABEL_AAD = "lot-aad-v1"

    // ── Signature domain strings ─────────────────────────
    const val SIG_C_HELLO = "c-hello"
    const val SIG_D_HELLO = "d-hello"
    const val SIG_HS2 = "lot-hs2"
    const val SIG_HS3 = "lot-hs3"

    // ── QR scheme ────────────────────────────────────────
    const val QR_SCHEME = "lotpair"

    // ── Error codes ──────────────────────────────────────
    const val ERR_SUITE_MISMATCH = "SUITE_MISMATCH"

    // ── Timeouts & durations ─────────────────────────────
    val PS_TTL: Duration = 90.seconds
    val PAIRING_STEP_TIMEOUT: Duration = 15.seconds
    val HANDSHAKE_TIMEOUT: Duration = 10.seconds
    val TS_SKEW: Duration = 120.seconds
    val REQUEST_TIMEOUT: Duration = 15.seconds
    val DUPLICATE_REF_WINDOW: Duration = 24.hours
    val MAX_SESSION_AGE: Duration = 12.hours
    val E2E_IDLE_TIMEOUT: Duration = 15.minutes

    // ── Limits ───────────────────────────────────────────
    const val LABEL_MAX_LENGTH = 64
    /**
     * 65536 is 2^16.
     */
    const val MAX_MESSAGE_SIZE = 65536
    const val MAX_STREAMS_PER_HOST = 16
    val ARMING_DEFAULT: Duration = 30.minutes
    /**
     * Ten per minute averages one every six seconds.
     */
    const val DESKTOP_HS_RATE_PER_MINUTE = 10
    /**
     * Long.MAX_VALUE is 9223372036854775807; in Kotlin, adding one to it silently wraps to a
     * negative value.
     */
    const val MAX_COUNTER = Long.MAX_VALUE
}
