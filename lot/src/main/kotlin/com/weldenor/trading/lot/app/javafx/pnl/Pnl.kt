package com.weldenor.trading.lot.app.javafx.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import java.math.BigDecimal
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

/**
 * Text and style class of P&L amounts: two decimals, "+" only for positive amounts when signed,
 * the currency code as suffix; an unknown amount shows as "–".
 */
object PnlFormat {
    const val POSITIVE = "pnl-positive"
    const val NEGATIVE = "pnl-negative"
    const val NEUTRAL = "pnl-neutral"

    val styleClasses = listOf(POSITIVE, NEGATIVE, NEUTRAL)

    fun formatAmount(amount: XBigNum?, currency: String? = null, signed: Boolean = false): String {
        // An en dash, not a hyphen, so it cannot be read as a minus sign.
        if (amount == null) return "–"
        // Zero gets no sign; a negative amount gets its "-" from the number format.
        val prefix = if (signed && amount > XBigNum.ZERO) "+" else ""
        // Formatted from the decimal text, not a double, so no binary rounding creeps in; the
        // decimal separator follows I18n.locale (1.005 gives "1,01" in German).
        val text = prefix + "%.2f".format(I18n.locale, BigDecimal(amount.toString()))
        return if (currency.isNullOrEmpty()) text else "$text $currency"
    }

    /** Masked or unknown amounts and zero are neutral. */
    fun styleClassFor(amount: XBigNum?, masked: Boolean = false): String = when {
        // A masked amount stays neutral even when its sign is known.
        masked || amount == null -> NEUTRAL
        amount > XBigNum.ZERO -> POSITIVE
        amount < XBigNum.ZERO -> NEGATIVE
        else -> NEUTRAL
    }
}

/** Replaces any P&L style class of the node with [styleClass]. */
fun Node.applyPnlStyleClass(styleClass: String) {
    // Remove all first, so the node never keeps two P&L classes from an earlier value.
    this.styleClass.removeAll(PnlFormat.styleClasses)
    this.styleClass.add(styleClass)
}

fun Node.applyPnlStyleClassFor(amount: XBigNum?) = applyPnlStyleClass(PnlFormat.styleClassFor(amount))

fun Node.clearPnlStyleClass() {
    styleClass.removeAll(PnlFormat.styleClasses)
}

/**
 * Cell factory for P&L columns: right aligned, formatted by [PnlFormat], coloured by sign. Cells
 * are reused, so an empty cell clears its text and style class.
 */
fun <S, T : XBigNum?> pnlCell(signed: Boolean = false): Callback<TableColumn<S, T>, TableCell<S, T>> = Callback {
    object : TableCell<S, T>() {
        init {
            alignment = Pos.CENTER_RIGHT
        }

        override fun updateItem(item: T?, empty: Boolean) {
            super.updateItem(item, empty)
            // A reused cell keeps the last row's text and colour unless they are cleared here.
            if (empty || item == null) {
                text = null
                clearPnlStyleClass()
            } else {
                // No currency is passed, so table cells show no suffix.
                text = PnlFormat.formatAmount(item, signed = signed)
                applyPnlStyleClassFor(item)
            }
        }
    }
}
