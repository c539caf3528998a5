/*
 * Renders a list of order preview parts as text, one line per part, joined with newlines.
 */
@file:JvmName("IncomeTradeViewKt")

package com.weldenor.trading.lot.app.view.strategy

internal fun List<OrderPreviewPart>.renderOrderPreview(): String {
    return joinToString(separator = "\n") { item ->
        when {
            item == OrderPreviewPart.NewSetupDetected -> strategyString("incomeTrade.preview.newSetup")
            item is OrderPreviewPart.Contracts -> strategyFormat("incomeTrade.preview.contracts", item.symbol)
            // Order lines keep their own text and only gain a bullet prefix; there is no string
            // lookup.
            item is OrderPreviewPart.OrderLine -> "• ${item.text}"
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
