/*
 * Turns the preview parts into one newline-separated text, with keyed strategy strings for the
 * contract lines and a bullet before each order line.
 */
@file:JvmName("ZeroDTEClosingPutViewKt")

package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.strategy.ZeroDTEClosingPutViewState.PreviewPart

/**
 * An empty list renders as an empty string, since joinToString then has nothing to join.
 */
internal fun List<PreviewPart>.renderPreview(): String =
    joinToString("\n") { part ->
        when (part) {
            PreviewPart.ContractChanged -> {
                strategyString("zeroDteClosingPut.preview.contractChanged")
            }

            is PreviewPart.Contract -> {
                strategyFormat("zeroDteClosingPut.preview.contract", part.symbol)
            }

            is PreviewPart.OrderLine -> "• ${part.text}"
        }
    }
