/*
 * Builds coroutine exception handlers as context elements that can be chained: the Sentry and
 * logging variants each do their own reporting and then pass the same context and exception to an
 * optional inner handler, while rethrow throws the exception out of the handler.
 */
package com.weldenor.trading.lot.app.utils

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("SentryCoroutineExceptionHandler")

/**
 * The nested handler runs after Sentry.logSentry returns, so catchWithSentry(catchWithLogging())
 * reports first and then logs.
 */
fun catchWithSentry(handler: CoroutineExceptionHandler? = null): CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Sentry.logSentry(exception)
            handler?.handleException(context, exception)
        }
    }

fun catchWithLogging(handler: CoroutineExceptionHandler? = null): CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.error("Coroutine exception in $context", exception)
            handler?.handleException(context, exception)
        }
    }

/**
 * Declares no inner handler; the exception propagates from handleException to whoever invoked the
 * handler.
 */
fun rethrow(): CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) =
            throw (exception)
    }
