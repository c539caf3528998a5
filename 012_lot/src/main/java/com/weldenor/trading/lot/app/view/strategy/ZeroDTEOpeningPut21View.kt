/*
 * Turns preview parts into one newline-joined text with one line per part: localized text for a
 * contract change or a contract symbol, and a bullet before each order line.
 */
package com.weldenor.trading.lot.app.view.strategy

internal fun List<ZeroDTEOpeningPut21State.PreviewPart>.renderPreview(): String {
    return joinToString("\n") { part ->
        when (part) {
            ZeroDTEOpeningPut21State.PreviewPart.ContractChanged -> {
                strategyString("zeroDteOpeningPut21.preview.contractChanged")
            }

            is ZeroDTEOpeningPut21State.PreviewPart.Contract -> {
                strategyFormat("zeroDteOpeningPut21.preview.contract", part.symbol)
            }

            is ZeroDTEOpeningPut21State.PreviewPart.OrderLine -> {
                "• ${part.text}"
            }
        }
    }
}
