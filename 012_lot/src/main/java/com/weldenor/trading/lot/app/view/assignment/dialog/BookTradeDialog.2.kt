package com.weldenor.trading.lot.app.view.assignment.dialog

import com.weldenor.trading.common.now
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.view.assignment.assignmentFormat
import com.weldenor.trading.lot.app.view.assignment.assignmentString
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.cmd.booktrade.BookTradeSideInput
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB

import javafx.scene.control.Alert
import javafx.scene.control.ButtonType

import kotlinx.datetime.LocalTime
import kotlinx.datetime.format.char

import mu.KotlinLogging

/** Logger für den gemeinsamen Dialog-Kern + Buchtrade. */
private val logger = KotlinLogging.logger {}

/** `HH:mm:ss` für das Zeit-Feld. */
internal val TIME_FORMAT = LocalTime.Format {
    hour(); char(':'); minute(); char(':'); second()
}

/**
 * Öffnet den Core-Dialog zum **Anlegen** eines Buchtrades für [trades] — der erste Trade plus
 * optional ein zweiter; bei nur einem Trade liegen beide Seiten auf demselben Trade.
 * Vorbelegt mit leerem Symbol, Zeit=jetzt und dem einheitlichen Account der Trade-Executions.
 * Liefert die effektiven Eingaben oder `null` bei Abbruch.
 *
 * @throws IllegalArgumentException wenn [trades] nicht genau 1 oder 2 Trades enthält.
 */
fun showBookTradeDialog(trades: List<TradeDB>): BookTradeInput? {
    require(trades.size in 1..2) { "Buchtrade braucht 1 oder 2 Trades, nicht ${trades.size}" }
    val side1Trade = trades[0]
    // With a single trade both sides fall back to the same trade, so side 2 books onto trades[0]
    // as well.
    val side2Trade = trades.getOrElse(1) { trades[0] }
    return BookTradeDialog(
        title = assignmentString("assignment.bookTrade.title.new"),
        okText = assignmentString("assignment.bookTrade.button.create"),
        tradesEditable = false,
        side1 = BookTradeSideInput(side1Trade, "", null, null, null),
        side2 = BookTradeSideInput(side2Trade, "", null, null, null),
        timestamp = now(),
        account = defaultAccount(trades),
        existing = emptyList(),
    ).show()
}

/**
 * Öffnet den Core-Dialog zum **Ändern** eines bestehenden Buchtrades von [execution] und
 * seiner Gegenseite. Vorbelegt mit den bestehenden Werten beider Seiten, der Zeit von
 * [execution] und deren Account (sonst dem der Gegenseite). Liefert null ohne Gegenseite.
 */
fun showEditBookTradeDialog(execution: ExecutionDB): BookTradeInput? {
    // Without a counterpart there is no second side to edit, so no dialog opens and the caller
    // receives null.
    val partner = execution.getCounterpart() ?: run {
        logger.warn { "Execution ${execution.getUuid()} hat keine Gegenseite – kein Buchtrade" }
        return null
    }
    return BookTradeDialog(
        title = assignmentString("assignment.bookTrade.title.edit"),
        okText = assignmentString("assignment.bookTrade.button.save"),
        tradesEditable = true,
        side1 = editSideInput(execution),
        side2 = editSideInput(partner),
        timestamp = execution.getTimestamp(),
        account = execution.getAccount() ?: partner.getAccount(),
        existing = listOf(execution, partner),
    ).show()
}

/**
 * Fragt, ob [execution] samt Gegenseite gelöscht werden soll. Liefert true bei OK.
 */
fun confirmDeleteBookTrade(execution: ExecutionDB): Boolean {
    val partner = execution.getCounterpart()
    val alert = Alert(Alert.AlertType.CONFIRMATION)
    alert.title = assignmentString("assignment.bookTrade.delete.header")
    alert.headerText = null
    alert.contentText = assignmentFormat(
        "assignment.bookTrade.delete.content",
        describeExecution(execution),
        describeExecution(partner),
    )
    alert.applyLotStyle()
    // Closing the alert without a button gives an empty Optional, which maps to null and counts as
    // not confirmed.
    return alert.showAndWait().orElse(null) == ButtonType.OK
}

/**
 * Default-Account aus den Executions der Trades: vorhanden **und** einheitlich → diesen,
 * sonst `null`.
 */
private fun defaultAccount(trades: List<TradeDB>): AccountDB? {
    // Executions without an account are skipped; accounts count as equal by uuid, not by instance.
    val accounts = trades.flatMap { it.getExecutions() }
        .mapNotNull { it.getAccount() }
        .distinctBy { it.getUuid() }
    // Yields null when no account is found or when the executions use more than one, so the dialog
    // starts without a preselected account.
    return accounts.singleOrNull()
}

/** Eingangs-Gestalt einer Seite (Edit-Modus) aus den bestehenden Werten der Execution. */
private fun editSideInput(e: ExecutionDB): BookTradeSideInput =
    BookTradeSideInput(e.getTrade(), e.getSymbol(), e.getSize(), e.getPrice(), e.getMultiplier())

/** "SYMBOL Menge (Trade)" für den Löschen-Dialog (eine Seite des Buchtrades). */
private fun describeExecution(e: ExecutionDB?): String =
    e?.let { "${it.getSymbol()} ${it.getSize()} (${it.getTrade()?.getName() ?: "–"})" } ?: "–"

/**
 * Parst eine Dezimal-Eingabe zu [XBigNum]: Komma und Punkt sind egal, Leerzeichen
 * werden getrimmt. Leer oder ungültig → null.
 */
internal fun String.toXBigNumOrNull(): XBigNum? {
    // Decimal commas become points, so "1,5" and " 1.5 " both parse as 1.5; blank input returns
    // null before any parsing.
    val cleaned = trim().replace(',', '.').takeIf { it.isNotEmpty() } ?: return null
    // Any exception from the parser turns into null, so invalid input never reaches the caller as
    // an exception.
    return runCatching { cleaned.toXBigNum() }.getOrNull()
}
