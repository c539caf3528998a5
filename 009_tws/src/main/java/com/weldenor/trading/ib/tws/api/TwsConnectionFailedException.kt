/*
 * Defines the exception for a failed TWS connection, which carries a reason category and the
 * target host and port. It also holds a helper that runs a suspending connect block and turns
 * low-level network errors into this exception. Cancellation and already wrapped failures pass
 * through unchanged, and anything else becomes UNKNOWN after a warning log.
 */
package com.weldenor.trading.ib.tws.api

import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.BindException
import java.net.ConnectException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

data class TwsConnectionFailedException(val reason: Reason, val twsHost: String, val twsPort: Int) : Exception() {
    /**
     * the reason of a tws connect exception.
     */
    enum class Reason {
        CONNECT_REFUSED,
        HOSTNAME_UNRESOLVABLE,
        BIND_ERROR,
        TIMEOUT,
        UNKNOWN
    }

    override fun toString(): String =
        "TwsConnectionFailedException(reason=$reason, twsHost='$twsHost', twsPort=$twsPort)"

    companion object {
        private val logger = KotlinLogging.logger { }
        /**
         * On success the block's result is returned untouched. For example, a ConnectException
         * thrown by the block becomes CONNECT_REFUSED with the given host and port.
         */
        suspend fun <SUCCESS_RESULT> runAndWrap(
            twsHost: String,
            twsPort: Int,
            block: suspend () -> SUCCESS_RESULT
        ): SUCCESS_RESULT =
            try {
                block()
            } catch (tf: TwsConnectionFailedException) {
                // Rethrown as is, so a nested wrap keeps its reason instead of turning into
                // UNKNOWN.
                throw tf
            } catch (e: ConnectException) {
                throw TwsConnectionFailedException(Reason.CONNECT_REFUSED, twsHost, twsPort)
            } catch (u: UnresolvedAddressException) {
                throw TwsConnectionFailedException(Reason.HOSTNAME_UNRESOLVABLE, twsHost, twsPort)
            } catch (b: BindException) {
                throw TwsConnectionFailedException(Reason.BIND_ERROR, twsHost, twsPort)

                // Abbruch der Coroutine unverändert weitergeben
            } catch (c: CancellationException) {
                // Must come before the Throwable branch, or cancellation would become an UNKNOWN
                // failure.
                throw c
            } catch (e: Throwable) {
                logger.warn { "Unbekannte Exception${e::class.qualifiedName}: $e" }
                // Only the log line keeps the type and message of the original exception.
                throw TwsConnectionFailedException(Reason.UNKNOWN, twsHost, twsPort)
            }
    }
}
