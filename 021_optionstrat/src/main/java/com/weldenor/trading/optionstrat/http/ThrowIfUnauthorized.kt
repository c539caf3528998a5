/*
 * Turns an HTTP 401 client error into OptionStratHttpClient.UnauthenticatedException; for any
 * other throwable it returns normally and leaves handling to the caller.
 */
package com.weldenor.trading.optionstrat.http

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.HttpRequest
import io.ktor.http.HttpStatusCode

suspend fun throwIfUnauthorized(exception: Throwable, request: HttpRequest) {
    // Throwables other than ClientRequestException end the check here.
    val clientException = exception as? ClientRequestException ?: return
    val exceptionResponse = clientException.response
    if (exceptionResponse.status == HttpStatusCode.Unauthorized) {
        // The original exception is passed along so its details stay reachable.
        throw OptionStratHttpClient.UnauthenticatedException(exception)
    }
}
