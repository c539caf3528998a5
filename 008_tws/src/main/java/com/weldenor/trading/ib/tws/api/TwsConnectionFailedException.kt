/*
 * Turns any failure during a TWS connection attempt into one exception type carrying a reason
 * category plus host and port. runAndWrap runs the block and returns its result, passing already
 * wrapped failures and cancellations through unchanged and wrapping everything else.
 */
package com.weldenor.trading.ib.tws.api

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException

data class TwsConnectionFailedException(
    val reason: Reason,
    val twsHost: String,
    val twsPort: Int,
    override val cause: Throwable? = null
) : Exception(cause) {
    enum class Reason {
        CONNECT_REFUSED, HOSTNAME_UNRESOLVABLE, BIND_ERROR, TIMEOUT, CLIENT_ID_IN_USE, UNKNOWN
    }

    companion object {
        private val logger = KotlinLogging.logger {  }

        suspend fun <SUCCESS_RESULT> runAndWrap(
            twsHost: String,
            twsPort: Int,
            block: suspend () -> SUCCESS_RESULT
        ): SUCCESS_RESULT {
            try {
                return block()
            } catch (e: TwsConnectionFailedException) {
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                val reason = connectionFailureReason(e)
                // A null reason means the failure could not be classified; it is logged and
                // wrapped as UNKNOWN.
                if (reason == null) {
                    logger.warn {
                        "Unbekannte Exception ${e::class.qualifiedName}: $e"
                    }
                }
                throw TwsConnectionFailedException(reason ?: Reason.UNKNOWN, twsHost, twsPort, e)
            }

        }
    }

    override fun toString(): String {
        return "TwsConnectionFailedException(reason=$reason, twsHost='$twsHost', twsPort=$twsPort)"
    }
}
