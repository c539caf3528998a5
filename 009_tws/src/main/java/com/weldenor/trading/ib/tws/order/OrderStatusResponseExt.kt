/*
 * Translates a TWS order status report into an active order state. Branches are checked in order,
 * so cancellation wins over fill counts, and fill counts win over status text. Unrecognized
 * statuses are logged and treated as pending.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTreeContext
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

fun OrderStatusResponse.mapOrderStatus(
    brokerId: String,
    accountId: String?,
    context: OrderTreeContext,
): OrderState.Active =
    when {
        status == "Cancelled" || status == "ApiCancelled" ->
            OrderState.Cancelled(brokerId, accountId, context)

        // A remaining of zero counts as filled whatever the status; a missing price or quantity
        // defaults to zero.
        status == "Filled" || remaining == XBigNum.ZERO ->
            OrderState.Filled(brokerId, accountId, context, avgFillPrice ?: XBigNum.ZERO, filled ?: XBigNum.ZERO)

        // Both counts must be positive, e.g. filled 40 with remaining 60; reached only when not
        // cancelled or filled.
        filled != null && filled > XBigNum.ZERO && remaining != null && remaining > XBigNum.ZERO ->
            OrderState.PartiallyFilled(
                brokerId, accountId, context,
                filled,
                remaining,
                avgFillPrice ?: XBigNum.ZERO,
            )

        status == "Submitted" ->
            OrderState.Submitted(brokerId, accountId, context)

        status == "PreSubmitted" || status == "Inactive" ->
            OrderState.Held(brokerId, accountId, context)

        status == "ApiPending" || status == "PendingCancel" || status == "PendingSubmit" ->
            OrderState.Pending(brokerId, accountId, context)

        else -> {
            logger.warn { "Unknown TWS order status '$status' for brokerId=$brokerId – mapping to Pending" }
            OrderState.Pending(brokerId, accountId, context)
        }
    }
