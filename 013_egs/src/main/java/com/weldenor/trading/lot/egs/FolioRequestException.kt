/*
 * Carries the numeric HTTP status of a failed folio request along with its message.
 */
package com.weldenor.trading.lot.egs

class FolioRequestException(
    val status: Int,
    message: String,
) : Exception(message)
