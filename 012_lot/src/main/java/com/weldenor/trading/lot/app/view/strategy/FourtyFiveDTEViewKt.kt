/*
 * Turns a list of preview parts into one string with one line per part. Contract parts get
 * localized text, and order lines get a bullet in front.
 */
package com.weldenor.trading.lot.app.view.strategy

/** Render order preview as a readable multi-line string */
internal fun List<FourtyFiveDTEState.PreviewPart>.renderPreview(): String = joinToString("\n") { part ->
    when (part) {
        // ContractChanged is matched by equality instead of by type because it carries no data.
        FourtyFiveDTEState.PreviewPart.ContractChanged -> strategyString("fourtyFiveDte.preview.contractChanged")
        is FourtyFiveDTEState.PreviewPart.Contracts -> strategyFormat("fourtyFiveDte.preview.contract", part.symbol)
        is FourtyFiveDTEState.PreviewPart.OrderLine -> "• ${part.text}"
    }
}
