/*
 * Base for warnings tied to one request id.
 */
package com.weldenor.trading.ib.tws.api

sealed class TwsRequestWarning(
    val requestId: Int,
    code: Int,
    warningMessage: String,
) : TwsWarning(code = code, warningMessage = warningMessage)
