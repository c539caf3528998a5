/*
 * Pairs the details of one execution with its commission report, which is null when absent.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse

data class Execution(
    val excecution: ExecutionDetailsResponse,
    val commission: CommissionReportMessageResponse?
)
