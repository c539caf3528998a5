/*
 * Builds coroutine exception handlers: one logs the failure and then delegates to an optional
 * handler, the other throws the exception back out.
 */
@file:JvmName("CoroutineExceptionHandlerKt")

package com.weldenor.trading.lot.common.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import mu.KotlinLogging

private val logger = KotlinLogging.logger("SentryCoroutineExceptionHandler")

fun catchWithLogging(
    handler: CoroutineExceptionHandler? = null
): CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Logging happens before delegation, so the error is recorded even if the delegate
            // fails.
            logger.error("Coroutine exception in $context", exception)
            handler?.handleException(context, exception)
        }
    }

fun rethrow(): CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // The exception leaves handleException itself, so it propagates to whatever invoked
            // the handler.
            throw exception
        }
    }
