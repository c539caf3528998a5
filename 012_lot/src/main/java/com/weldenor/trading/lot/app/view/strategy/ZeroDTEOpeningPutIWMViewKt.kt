/*
 * Renders strategy preview parts as display text, with one output line per part.
 */
package com.weldenor.trading.lot.app.view.strategy

/**
 * Order lines get a bullet prefix, and contract parts use a format string filled with their
 * symbol. Lines are joined with newlines, so an empty list gives an empty string.
 */
internal fun renderPreview(parts: List<ZeroDTEOpeningPutIWMState.PreviewPart>): String =
    parts.joinToString("\n") { part ->
        when (part) {
            is ZeroDTEOpeningPutIWMState.PreviewPart.OrderLine -> "• ${part.text}"
            is ZeroDTEOpeningPutIWMState.PreviewPart.Contracts ->
                strategyFormat("zeroDteOpeningPutIwm.preview.contract", part.symbol)
            ZeroDTEOpeningPutIWMState.PreviewPart.ContractChanged -> strategyString("zeroDteOpeningPutIwm.preview.contractChanged")
        }
    }
