/*
 * Preview state where text fields default to a dash and optional parts to null, so PreviewUi() is
 * empty.
 */
package com.weldenor.trading.lot.app.view.strategy

internal data class PreviewUi(
    val quantity: PreviewQuantity? = null,
    val positionValue: String = "–",
    val effectiveRisk: String = "–",
    val stopDistance: String = "–",
    val orders: PreviewOrders? = null,
    val note: PreviewNote? = null,
    val error: PreviewError? = null,
)
