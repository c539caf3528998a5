/*
 * Carries the HTTP status code of a failed gamma-signal request.
 */
package com.weldenor.trading.lot.spxironcondor

class GammaSignalRequestException(
    val status: Int,
    message: String,
) : Exception(message)
