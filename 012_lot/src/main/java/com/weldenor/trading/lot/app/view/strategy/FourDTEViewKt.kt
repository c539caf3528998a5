/*
 * Renders preview parts into text, one line per part.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.strategy.FourDTEState.PreviewPart

/**
 * An empty list yields an empty string, and the last line has no trailing newline.
 */
internal fun List<PreviewPart>.renderPreview(): String {
    return joinToString("\n") { part ->
        when (part) {
            // Contract parts come from strategyString or strategyFormat keys, and order lines get
            // a bullet prefix.
            PreviewPart.ContractChanged -> strategyString("fourDte.preview.contractChanged")
            is PreviewPart.Contract -> strategyFormat("fourDte.preview.contract", part.symbol)
            is PreviewPart.OrderLine -> "\u2022 ${part.text}"
        }
    }
}
