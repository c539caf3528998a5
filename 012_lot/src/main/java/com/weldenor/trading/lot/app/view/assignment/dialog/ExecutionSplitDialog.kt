/*
 * Asks the user how to split a signed execution size into two parts. It returns both parts as
 * signed sizes, or null on cancel. The first part is typed in, and a text listener recomputes the
 * remainder from the absolute total. That listener enables OK only while both parts are positive.
 * The result converter reuses the same absolute total and puts the original sign back on each
 * part.
 */
package com.weldenor.trading.lot.app.view.assignment.dialog

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.view.assignment.assignmentFormat
import com.weldenor.trading.lot.app.view.assignment.assignmentString
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import java.math.BigDecimal
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.TextField
import org.tbee.javafx.scene.layout.MigPane

/**
 * Singleton for the split-size dialog.
 * Returns Pair(signedSize1, signedSize2) or null if cancelled/invalid.
 */
object ExecutionSplitDialog {

    fun show(symbol: String, signedSize: XBigNum): Pair<XBigNum, XBigNum>? {
        val absTotal = signedSize.abs()
        // A zero total has nothing to split, so no dialog is shown and null is returned.
        if (absTotal <= XBigNum.ZERO) return null
        val sign = if (signedSize < XBigNum.ZERO) -XBigNum.ONE else XBigNum.ONE

        val dialog = Dialog<Pair<XBigNum, XBigNum>?>()
        dialog.title = assignmentString("assignment.split.title")
        dialog.headerText = assignmentFormat("assignment.split.header", symbol, absTotal.toString())
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        dialog.applyLotStyle()

        val quantityField = TextField().apply {
            promptText = assignmentString("assignment.split.part1.prompt")
        }
        val remainderLabel = Label("–")

        dialog.dialogPane.content = MigPane("ins 10", "[][grow]", "[]8[]").apply {
            addLabel(assignmentString("assignment.split.part1.label"), "")
            add(quantityField, "growx, wrap")
            addLabel(assignmentString("assignment.split.part2.label"), "")
            add(remainderLabel, "growx, wrap")
        }
        dialog.dialogPane.padding = Insets(10.0)

        val okButton: Node = dialog.dialogPane.lookupButton(ButtonType.OK)
        // OK starts disabled, and only the text listener below can enable it.
        okButton.isDisable = true

        quantityField.textProperty().addListener { _, _, newVal ->
            val q1d = newVal!!.toBigDecimalOrNull()
            if (q1d != null && q1d > BigDecimal.ZERO) {
                val xq1 = XBigNum(q1d.toPlainString())
                val remainder = absTotal - xq1
                // The remainder must be strictly positive. With a total of 10, typing 4 shows 6
                // and enables OK, while typing 10 or 12 shows a dash and keeps OK disabled.
                if (remainder > XBigNum.ZERO) {
                    remainderLabel.text = remainder.toString()
                    okButton.isDisable = false
                } else {
                    remainderLabel.text = "–"
                    okButton.isDisable = true
                }
            } else {
                remainderLabel.text = "–"
                okButton.isDisable = true
            }
        }

        dialog.setResultConverter { btn ->
            if (btn == ButtonType.OK) {
                // Parsing relies on the listener having accepted this text, since OK is disabled
                // otherwise.
                val absQ1 = XBigNum(quantityField.text.trim())
                val absQ2 = absTotal - absQ1
                // Both parts take the total's sign, so a total of −10 split at 4 returns (−4, −6).
                Pair(absQ1 * sign, absQ2 * sign)
            } else null
        }

        return dialog.showAndWait().orElse(null)
    }
}
