/*
 * Wraps a stored execution as JavaFX string properties for the assignment table. Each property is
 * filled once from the entity when the object is constructed, so later changes to db are not
 * reflected in it. Missing values show as a dash. A timestamp that cannot be formatted is logged
 * and also shown as a dash. The sources column shows localized booking text for book trades; for
 * other executions it lists the feeds found on the execution's associations.
 */
package com.weldenor.trading.lot.app.view.assignment.item

import com.weldenor.trading.lot.app.view.assignment.assignmentFormat
import com.weldenor.trading.lot.app.view.assignment.assignmentString
import com.weldenor.trading.lot.business.entity.ExecutionDB

import javafx.beans.property.SimpleStringProperty

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char

import mu.KLogger
import mu.KotlinLogging

class ExecutionUI(
    val db: ExecutionDB,
) {

    val timestampProperty = SimpleStringProperty(
        try {
            // Converted to the system default time zone before formatting, so the same execution
            // can display differently on machines set to different zones.
            TIMESTAMP_FORMAT.format(db.getTimestamp().toLocalDateTime(TimeZone.currentSystemDefault()))
        } catch (e: Exception) {
            logger.warn(e) { "Zeitstempel der Execution ${db.getUuid()} nicht formatierbar" }
            "–"
        }
    )

    val symbolProperty = SimpleStringProperty(db.symbol)

    val sizeProperty = SimpleStringProperty(db.getSize().abs().toString())

    val priceProperty = SimpleStringProperty(db.getPrice()?.toString() ?: "–")

    val commissionProperty = SimpleStringProperty(db.getCommission()?.toString() ?: "–")

    val identProperty = SimpleStringProperty(db.getIdent() ?: "–")

    val accountProperty = SimpleStringProperty(db.getAccount()?.getAccountNbr() ?: "–")

    val sourcesProperty = SimpleStringProperty(buildSourcesString())

    private fun buildSourcesString(): String {
        if (db.isBookTrade()) {
            // Buchungstrade: Name des Trades der Gegenbuchung anzeigen, falls es ein anderer Trade ist.
            val otherTrade = db.getCounterpart()?.getTrade()
                ?.takeIf { db.getTrade()?.getUuid() != it.getUuid() }
            // takeIf drops the counterpart's trade when its uuid matches this execution's trade,
            // and the generic text is then shown. If this execution has no trade, any counterpart
            // trade is named.
            return if (otherTrade != null)
                assignmentFormat("assignment.bookTrade.sourceOtherTrade", otherTrade.name)
            else
                assignmentString("assignment.bookTrade.source")
        }
        val srcs = mutableListOf<String>()
        db.getAssociations().forEach {
            // Each label is added at most once, in order of first appearance. For example,
            // associations [Flex only, TWS+Flex] give "Flex+TWS".
            if (it.ibTwsExecution != null && !srcs.contains("TWS")) srcs.add("TWS")
            if (it.ibFlexExecution != null && !srcs.contains("Flex")) srcs.add("Flex")
        }
        // A non-book execution with no associations, or whose associations reference neither feed,
        // shows a dash.
        return if (srcs.isEmpty()) "–" else srcs.joinToString("+")
    }

    companion object {

        private val logger: KLogger = KotlinLogging.logger {}

        private val TIMESTAMP_FORMAT: DateTimeFormat<LocalDateTime> =
            LocalDateTime.Format {
                day(); char('.'); monthNumber(); char('.'); yearTwoDigits(2000)
                char(' ')
                hour(); char(':'); minute(); char(':'); second()
            }
    }
}
