package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.pnl.PnlFormat
import com.weldenor.trading.lot.app.javafx.pnl.applyPnlStyleClass
import javafx.scene.control.Labeled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

/**
 * Bind a [Labeled]'s text to a P&L amount flow and keep its P&L style class in sync.
 * An optional second [currencyFlow] keeps the currency code suffix reactive instead of
 * freezing it at wiring time. While P&L values are masked, the amount is replaced by asterisks.
 */
context(scope: CoroutineScope)
fun Labeled.bindPnl(
    flow: Flow<XBigNum?>,
    currencyFlow: Flow<String?>? = null,
    signed: Boolean = false
) {
    // Without a currency flow a single null stands in, so combine still emits and the amount is
    // formatted without a suffix.
    val currency = currencyFlow ?: flowOf(null)
    scope.launch(Dispatchers.JavaFx) {
        // Masking is decided here, so the raw amount never reaches the text while masked, though
        // the style class still gets the masked flag.
        combine(flow, currency, pnlMaskedFlow) { amount, ccy, masked ->
            val text = if (masked) "********" else PnlFormat.formatAmount(amount, ccy, signed = signed)
            text to PnlFormat.styleClassFor(amount, masked)
        }
            .distinctUntilChanged()
            .collect { (text, styleClass) ->
                this@bindPnl.text = text
                // Runs on the JavaFX dispatcher and only when text or style class actually
                // changed.
                this@bindPnl.applyPnlStyleClass(styleClass)
            }
    }
}
