package com.weldenor.trading.lot.app.view.assignment.item

import com.weldenor.trading.lot.app.view.assignment.assignmentString
import com.weldenor.trading.lot.business.entity.OrderDB
import javafx.beans.property.SimpleStringProperty
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.char

/**
 * UI row for one broker order in the assignment view. Carries just
 * [OrderDB]'s columns (ident, content, account, status, plus per-status
 * timestamps).
 */
class OrderUI(val db: OrderDB) {

	/**
	 * The properties are filled once from db at construction and are not updated if the entity
	 * changes later.
	 */
	val identProperty = SimpleStringProperty(db.ident)
	val contentProperty = SimpleStringProperty(db.content)

	/**
	 * The en dash placeholder matches the fallback that the timestamp columns use for missing
	 * values.
	 */
	val accountProperty = SimpleStringProperty(db.getAccount() ?: "–")

	/**
	 * "Canceled" when [OrderDB.canceled] is set, otherwise "Filled" when
	 * [OrderDB.filled] is set, otherwise "Missing" when
	 * [OrderDB.missingSince] is set, otherwise "Open".
	 */
	val statusProperty = SimpleStringProperty(
		when {
			// The order of the branches sets the precedence, so an order that is both canceled and
			// filled shows as canceled.
			db.getCanceled() != null -> assignmentString("assignment.orderStatus.canceled")
			db.getFilled() != null -> assignmentString("assignment.orderStatus.filled")
			db.getMissingSince() != null -> assignmentString("assignment.orderStatus.missing")
			else -> assignmentString("assignment.orderStatus.open")
		},
	)

	/**
	 * [OrderDB.filled], formatted "dd.MM.yy HH:mm:ss" in the system time zone;
	 * "–" when [OrderDB.filled] is null.
	 */
	val filledProperty = SimpleStringProperty(
		db.getFilled()?.let { formatInstant(it) } ?: "–",
	)

	/**
	 * [OrderDB.canceled]; same format/fallback as [filledProperty].
	 */
	val canceledProperty = SimpleStringProperty(
		db.getCanceled()?.let { formatInstant(it) } ?: "–",
	)

	companion object {
		private val TIMESTAMP_FORMAT = LocalDateTime.Format {
			// yearTwoDigits with base 2000 prints 2024 as "24", and parsing "24" back would give
			// 2024, not 1924.
			day(); char('.'); monthNumber(); char('.'); yearTwoDigits(baseYear = 2000)
			char(' '); hour(); char(':'); minute(); char(':'); second()
		}

		// The zone is read on every call, so a change to the system zone affects rows built
		// afterwards.
		private fun formatInstant(instant: Instant): String =
			TIMESTAMP_FORMAT.format(instant.toLocalDateTime(TimeZone.currentSystemDefault()))
	}
}
