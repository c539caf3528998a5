package com.weldenor.trading.common.desk

import kotlin.time.Instant

/**
 * Session lifecycle as distinct phases rather than a single boolean.
 *
 * [DataImpaired] is a live session whose data flow is impaired. [Disconnected] vs [Waiting] keeps a
 * teardown distinct from a scheduled reconnect. [Disabled] is local and inert.
 */
sealed interface SessionPhase {
    data object Disabled : SessionPhase                                      // local, inert — off by intent
    data object Disconnected : SessionPhase                                   // no session, and none scheduled
    data object Connecting : SessionPhase                                     // transport actively handshaking
    /**
     * The attempt count travels with the scheduled instant, so each reconnect wait carries its own
     * attempt number and instant.
     */
    data class Waiting(val nextAttempt: Instant, val attempt: Int) : SessionPhase // scheduled to reconnect at the instant
    data object Connected : SessionPhase                                      // live, downstream setup in progress
    data object Ready : SessionPhase                                          // live and fully set up
    /**
     * DataImpaired counts toward both isUp and isServing, so code that gates on those flags keeps
     * treating the venue as live here.
     */
    data class DataImpaired(val reason: String) : SessionPhase                 // session live and serving, but data flow impaired
    /**
     * Two subtypes retry automatically and two do not, so a new subtype must pick a side
     * explicitly through retryAutomatically; nothing on Failed gives it a default.
     */
    sealed interface Failed : SessionPhase {  // the concrete type decides whether a retry happens automatically
        val message: String; val remedy: String?; val cause: Throwable?; val retryAutomatically: Boolean
        data class Transient(override val message: String, override val remedy: String? = null, override val cause: Throwable? = null) : Failed { override val retryAutomatically: Boolean get() = true }
        /**
         * A missing precondition counts as retryable, unlike UserActionRequired, so it is expected
         * to clear without the user stepping in.
         */
        data class PreconditionMissing(override val message: String, override val remedy: String? = null, override val cause: Throwable? = null) : Failed { override val retryAutomatically: Boolean get() = true }
        data class UserActionRequired(override val message: String, override val remedy: String? = null, override val cause: Throwable? = null) : Failed { override val retryAutomatically: Boolean get() = false }
        data class Permanent(override val message: String, override val remedy: String? = null, override val cause: Throwable? = null) : Failed { override val retryAutomatically: Boolean get() = false }
    }

    /** A connect attempt is in flight or scheduled. */
    val isBusy: Boolean get() = this is Connecting || this is Waiting

    /** A live session exists. */
    val isUp: Boolean get() = this is Connected || this is Ready || this is DataImpaired

    /** The venue is actively serving. */
    val isServing: Boolean get() = this is Ready || this is DataImpaired

    /**
     * Only UserActionRequired qualifies, so a Permanent failure still reports false even though it
     * never retries.
     */
    val needsUser: Boolean get() = this is Failed.UserActionRequired
}
