/*
 * A modal JavaFX dialog that collects both sides of a trade booking: trade, symbol, size, price,
 * multiplier and currency, plus one shared timestamp and account. Construction loads the account
 * and trade lists, lays the two sides out as mirrored MiG columns, and connects every input's
 * change listener to validate(). validate() asks BookTradeRules for issues, lists them under the
 * form and disables OK while any issue is blocking. Each inner SideForm owns one side's fields,
 * reports edits through onChange and refreshes currency and multiplier defaults when the symbol
 * changes. show() blocks until the dialog closes and returns null on cancel.
 */
package com.weldenor.trading.lot.app.view.assignment.dialog

import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.view.assignment.assignmentFormat
import com.weldenor.trading.lot.app.view.assignment.assignmentString
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.cmd.booktrade.BookTradeDefaults
import com.weldenor.trading.lot.business.cmd.booktrade.BookTradeIssue
import com.weldenor.trading.lot.business.cmd.booktrade.BookTradeRules
import com.weldenor.trading.lot.business.cmd.booktrade.BookTradeSideInput
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB

import java.time.LocalDate

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.VBox
import javafx.util.StringConverter

import kotlin.time.Instant

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * When tradesEditable is false, each side shows its starting trade as a read-only label instead of
 * a combo. existing is passed unchanged to BookTradeRules on every validation.
 */
internal class BookTradeDialog(
    title: String,
    okText: String,
    private val tradesEditable: Boolean,
    side1: BookTradeSideInput,
    side2: BookTradeSideInput,
    timestamp: Instant,
    account: AccountDB?,
    private val existing: List<ExecutionDB>,
) {

    /**
     * The init block uses the same zone to display the timestamp and timestamp() uses it to parse
     * it back, so an unedited dialog returns the instant it was given.
     */
    private val zone: TimeZone = TimeZone.currentSystemDefault()
    private val okButtonType = ButtonType(okText, ButtonBar.ButtonData.OK_DONE)
    private val dialog = Dialog<BookTradeInput>().apply {
        this.title = title
        this.headerText = assignmentString("assignment.bookTrade.header")
        dialogPane.buttonTypes.addAll(okButtonType, ButtonType.CANCEL)
        applyLotStyle()
    }
    /**
     * The lookup only finds the button because its ButtonType was added to the pane above;
     * validate() toggles this node.
     */
    private val okButton = dialog.dialogPane.lookupButton(okButtonType)

    /**
     * The query returns only accounts with a number, which is what lets the !! pass. Sorting uses
     * the lowercased display name so ordering ignores case.
     */
    private val accounts: List<AccountDB> =
        QAccountDB().accountNbr.isNotNull().findList()
            .sortedBy { AccountManager.displayName(it.getAccountNbr()!!).lowercase() }
    /**
     * The sides' starting trades are appended so they can still be listed even if archived.
     * distinctBy on the uuid keeps a trade that the query already returned from appearing twice.
     */
    private val trades: List<TradeDB> =
        QTradeDB().state.ne(TradeState.ARCHIVED).findList()
            .plus(listOfNotNull(side1.trade, side2.trade))
            .distinctBy { it.getUuid() }
            .sortedBy { it.getName().lowercase() }

    private val datePicker = DatePicker()
    private val timeField = TextField().apply {
        promptText = assignmentString("assignment.bookTrade.time.prompt")
        prefColumnCount = 7
    }
    private val accountCombo = ComboBox<AccountDB>().apply {
        items.setAll(accounts)
        converter = object : StringConverter<AccountDB>() {
            override fun toString(a: AccountDB?) = a?.getAccountNbr()?.let { AccountManager.displayName(it) } ?: ""
            override fun fromString(s: String?): AccountDB? = null
        }
        // The match is by uuid rather than identity because the passed account need not be the
        // instance in accounts. With no match, the combo starts with nothing selected.
        account?.let { start -> accounts.firstOrNull { it.getUuid() == start.getUuid() }?.let { selectionModel.select(it) } }
    }

    private val form1 = SideForm(1, side1)
    private val form2 = SideForm(2, side2)
    private val issuesBox = VBox(2.0)

    init {
        val local = timestamp.toLocalDateTime(zone)
        datePicker.value = LocalDate.of(local.year, local.monthNumber, local.dayOfMonth)
        timeField.text = TIME_FORMAT.format(local.time)

        // While side 2 starts without a symbol, mirror side 1's symbol into it
        // until the user edits side 2 directly.
        if (side2.symbol.isBlank()) {
            // setSymbolSilently keeps form2.symbolTouched false, so mirroring continues until the
            // user types into side 2.
            form1.symbolField.textProperty().addListener { _, _, symbol ->
                if (!form2.symbolTouched) form2.setSymbolSilently(symbol)
            }
        }

        // There are five columns: label and field for side 1, a spacer, then label and field for
        // side 2. The 20-pixel gap before side 2 separates the halves.
        val content = migPane("ins 10", "[][grow][]20[][grow]", "[]8[]12[]4[]4[]4[]4[]4[]8[]") {
            styleClass += "dialog"

            addLabel(assignmentString("assignment.bookTrade.timestamp"))
            add(migPane("ins 0", "[][]", "[]") {
                add(datePicker, "")
                add(timeField, "")
            }, "growx")
            add(Label(), "") // spacer column between the two sides
            addLabel(assignmentString("assignment.bookTrade.account"))
            add(accountCombo, "growx, wrap")

            addLabel("", "span 2") {
                styleClass += "heading2"
                text = assignmentFormat("assignment.bookTrade.side", 1)
            }
            // The swap button sits in the spacer column between the two side headings.
            addButton("⇄", constraints = "center") {
                tooltip = Tooltip(assignmentString("assignment.bookTrade.swap"))
                // Nothing to swap when the trades are fixed and both sides hold the same one.
                isDisable = !tradesEditable && side1.trade?.getUuid() == side2.trade?.getUuid()
                setOnAction { swapTrades() }
            }
            addLabel("", "span 2, wrap") {
                styleClass += "heading2"
                text = assignmentFormat("assignment.bookTrade.side", 2)
            }

            // Each call fills all five columns and wraps, so a new field must be added through row
            // to keep the sides aligned.
            fun row(labelKey: String, node: (SideForm) -> Node) {
                addLabel(assignmentString(labelKey))
                add(node(form1), "growx")
                add(Label(), "")
                addLabel(assignmentString(labelKey))
                add(node(form2), "growx, wrap")
            }
            row("assignment.bookTrade.trade") { it.tradeNode }
            row("assignment.bookTrade.symbol") { it.symbolField }
            row("assignment.bookTrade.size") { it.sizeField }
            row("assignment.bookTrade.price") { it.priceField }
            row("assignment.bookTrade.multiplier") { it.multiplierField }
            row("assignment.bookTrade.currency") { it.currencyLabel }

            add(issuesBox, "span 5, growx, wrap")
        }

        dialog.dialogPane.content = content
        dialog.dialogPane.padding = Insets(10.0)

        // Each input re-runs validation. The explicit validate() call sets the OK state and issue
        // list before the dialog is first shown.
        datePicker.valueProperty().addListener { _, _, _ -> validate() }
        timeField.textProperty().addListener { _, _, _ -> validate() }
        accountCombo.valueProperty().addListener { _, _, _ -> validate() }
        form1.onChange = { validate() }
        form2.onChange = { validate() }
        validate()

        // Cancel yields null. Even after OK, a side whose toSide() gives null, an unparseable
        // timestamp or a missing account also yields null, so show() can return null after OK.
        dialog.setResultConverter {
            if (it != okButtonType) return@setResultConverter null
            val s1 = form1.input().toSide() ?: return@setResultConverter null
            val s2 = form2.input().toSide() ?: return@setResultConverter null
            BookTradeInput(s1, s2, timestamp() ?: return@setResultConverter null, accountCombo.value ?: return@setResultConverter null)
        }
    }

    /**
     * Only the trades are exchanged; symbols, sizes and prices stay where they are. Each setter
     * fires onChange, so the intermediate validation briefly sees both sides holding the same
     * trade.
     */
    private fun swapTrades() {
        val formerFirst = form1.trade
        form1.trade = form2.trade
        form2.trade = formerFirst
        validate()
    }

    /**
     * Returns null when no date is picked or the trimmed text fails LocalTime.parse, for example
     * "14:30" parses while "2pm" does not. The java.time date is rebuilt field by field as a
     * kotlinx date.
     */
    private fun timestamp(): Instant? {
        val date = datePicker.value ?: return null
        val time = runCatching { LocalTime.parse(timeField.text.trim()) }.getOrNull() ?: return null
        return LocalDateTime(kotlinx.datetime.LocalDate(date.year, date.monthValue, date.dayOfMonth), time).toInstant(zone)
    }

    /**
     * An unreadable timestamp short-circuits: BookTradeRules is not consulted and only a single
     * timestamp error is shown. Non-blocking issues appear as warnings but leave OK enabled.
     */
    internal fun validate() {
        val ts = timestamp()
        if (ts == null) {
            okButton.isDisable = true
            issuesBox.children.setAll(Label(assignmentString("assignment.bookTrade.timestamp") + " ?").apply { styleClass += "text-error" })
            return
        }
        val issues = BookTradeRules.validate(form1.input(), form2.input(), ts, accountCombo.value, existing)
        okButton.isDisable = issues.any { it.blocking }
        issuesBox.children.setAll(issues.map { issue ->
            Label(describe(issue)).apply {
                isWrapText = true
                styleClass += if (issue.blocking) "text-error" else "text-warning"
            }
        })
    }

    /**
     * The when is exhaustive over BookTradeIssue, so a new issue type must be given a message
     * here. Side-specific messages receive the side number as a format argument.
     */
    private fun describe(issue: BookTradeIssue): String = when (issue) {
        is BookTradeIssue.TradeMissing -> assignmentFormat("assignment.bookTrade.issue.tradeMissing", issue.side)
        is BookTradeIssue.TradeArchived -> assignmentFormat("assignment.bookTrade.issue.tradeArchived", issue.side)
        is BookTradeIssue.SizeMissingOrZero -> assignmentFormat("assignment.bookTrade.issue.sizeMissingOrZero", issue.side)
        is BookTradeIssue.PriceMissingOrNegative -> assignmentFormat("assignment.bookTrade.issue.priceMissingOrNegative", issue.side)
        is BookTradeIssue.SymbolUnreadable -> assignmentFormat("assignment.bookTrade.issue.symbolUnreadable", issue.side)
        is BookTradeIssue.MultiplierMissingOrNotPositive -> assignmentFormat("assignment.bookTrade.issue.multiplierMissingOrNotPositive", issue.side)
        BookTradeIssue.AccountMissing -> assignmentString("assignment.bookTrade.issue.accountMissing")
        is BookTradeIssue.PositionTooSmall ->
            assignmentFormat("assignment.bookTrade.issue.positionTooSmall", issue.side, issue.positionAtTimestamp.toMinScale().toString())
        is BookTradeIssue.LaterExecutionsExist -> assignmentFormat("assignment.bookTrade.issue.laterExecutionsExist", issue.side, issue.count)
        BookTradeIssue.TimestampInFuture -> assignmentString("assignment.bookTrade.issue.timestampInFuture")
    }

    /**
     * showAndWait blocks the caller. An empty result from cancel or close becomes null.
     */
    fun show(): BookTradeInput? = dialog.showAndWait().orElse(null)

    /**
     * SideForm is an inner class because it reads the outer tradesEditable and trades, and its
     * onChange is assigned by the outer init.
     */
    inner class SideForm(val number: Int, initial: BookTradeSideInput) {

        // tradeProperty is the single holder of this side's trade; the combo, the label and
        // swapTrades all go through it.
        private val tradeProperty = SimpleObjectProperty(initial.trade)
        var trade: TradeDB?
            get() = tradeProperty.value
            set(value) { tradeProperty.value = value }

        // The combo is bound bidirectionally, so a swap updates the shown selection. The label
        // variant renders "–" for a null trade.
        val tradeNode: Node = if (tradesEditable) ComboBox<TradeDB>().apply {
            items.setAll(trades)
            converter = object : StringConverter<TradeDB>() {
                override fun toString(t: TradeDB?) = t?.name ?: ""
                override fun fromString(s: String?): TradeDB? = null
            }
            valueProperty().bindBidirectional(tradeProperty)
            maxWidth = Double.MAX_VALUE
        } else Label().apply {
            textProperty().bind(Bindings.createStringBinding({ trade?.name ?: "–" }, tradeProperty))
        }

        val symbolField = TextField(initial.symbol).apply {
            promptText = assignmentString("assignment.bookTrade.symbol.prompt")
        }
        // Prefilled numbers use toMinScale; null starting values become empty fields.
        val sizeField = TextField(initial.size?.toMinScale()?.toString() ?: "")
        val priceField = TextField(initial.price?.toMinScale()?.toString() ?: "")
        val multiplierField = TextField(initial.multiplier?.toMinScale()?.toString() ?: "")
        // The label shows "–" when the symbol is blank or BookTradeDefaults knows no currency for
        // it.
        val currencyLabel = Label(if (initial.symbol.isBlank()) "–" else BookTradeDefaults.currencyOf(initial.symbol) ?: "–")

        // Once typed, the user owns the symbol — a later change to side 1 must not overwrite it.
        var symbolTouched = initial.symbol.isNotBlank()
            private set
        // This is set only inside setSymbolSilently, so programmatic mirroring does not count as a
        // user edit.
        private var silentSymbolChange = false

        // Only fill multiplier while it is empty or still what was derived before —
        // never over a value the user chose.
        private var autoMultiplier: String? = null

        // It is a no-op until the outer init assigns it.
        var onChange: () -> Unit = {}

        init {
            // Setting the multiplier inside applySymbolDefaults fires that field's own listener,
            // so one symbol keystroke can trigger validation twice.
            symbolField.textProperty().addListener { _, _, new ->
                if (!silentSymbolChange) symbolTouched = true
                applySymbolDefaults(new)
                onChange()
            }
            listOf(sizeField, priceField, multiplierField).forEach { field ->
                field.textProperty().addListener { _, _, _ -> onChange() }
            }
            tradeProperty.addListener { _, _, _ -> onChange() }
        }

        // finally resets the flag even if a listener throws, so later user edits still mark the
        // symbol as touched.
        fun setSymbolSilently(text: String) {
            silentSymbolChange = true
            try {
                symbolField.text = text
            } finally {
                silentSymbolChange = false
            }
        }

        // Example: with the multiplier empty and a symbol deriving "100", the field becomes "100".
        // If the user then types "50", later symbol changes leave it alone; clearing it lets
        // derivation refill it.
        private fun applySymbolDefaults(symbol: String) {
            currencyLabel.text = BookTradeDefaults.currencyOf(symbol) ?: "–"
            val current = multiplierField.text.trim()
            if (current.isEmpty() || current == autoMultiplier) {
                val derived = BookTradeDefaults.multiplierOf(symbol)?.toMinScale()?.toString() ?: ""
                autoMultiplier = derived.ifEmpty { null }
                multiplierField.text = derived
            }
        }

        // A fresh snapshot is built on every call; the symbol is trimmed and unparseable numbers
        // come through as null.
        fun input() = BookTradeSideInput(
            trade = trade,
            symbol = symbolField.text.trim(),
            size = sizeField.text.toXBigNumOrNull(),
            price = priceField.text.toXBigNumOrNull(),
            multiplier = multiplierField.text.toXBigNumOrNull(),
        )
    }
}
