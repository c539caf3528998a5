/*
 * Base for warning messages, each carrying a numeric code and text.
 */
package com.weldenor.trading.ib.tws.api

sealed class TwsWarning(
    val code: Int,
    val warningMessage: String,
) : TwsMessage
