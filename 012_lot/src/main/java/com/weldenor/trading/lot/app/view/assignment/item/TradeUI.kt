package com.weldenor.trading.lot.app.view.assignment.item

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.service.OpenPositionView
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.char

/**
 * UI row for one trade in the assignment view: human-readable fields
 * derived from [TradeDB], plus PnL values filled in by [applyPnl].
 */
class TradeUI(val db: TradeDB) {

	/** Current [TradeState] as delivered by the entity. */
	val state: TradeState get() = db.getState()

	val nameProperty = SimpleStringProperty(db.name)
	val strategyProperty = SimpleStringProperty(db.getStrategy()?.name ?: "")

	/**
	 * Every account touched by this trade, taken from its executions and
	 * its orders, as sorted display names; "–" when there are none.
	 */
	val accountsProperty: SimpleStringProperty = SimpleStringProperty(
		(db.getExecutions().mapNotNull { it.getAccount()?.getAccountNbr() } + db.getOrders().mapNotNull { it.getAccount() })
			.distinct()
			.map { AccountManager.displayName(it) }
			.sorted()
			.joinToString(", ")
			.ifEmpty { "–" },
	)
	/**
	 * Fixed at construction; a later applyPnl does not change it.
	 */
	val executionCountProperty = SimpleStringProperty(db.getExecutions().size.toString())

	/**
	 * Earliest execution timestamp formatted in the system time zone
	 * as a "dd.MM.yy" string; "–" for trades with no executions.
	 */
	val startDateProperty: SimpleStringProperty = SimpleStringProperty(
		db.getExecutions().minByOrNull { it.getTimestamp() }?.getTimestamp()
			?.let { DATE_FORMAT.format(it.toLocalDateTime(TimeZone.currentSystemDefault())) }
			?: "–",
	)

	/**
	 * Net PnL of this trade, set by [applyPnl]; `null` while unknown.
	 */
	val netPnlProperty = SimpleObjectProperty<XBigNum>(null)

	/**
	 * Number of positions still open for this trade, set by [applyPnl];
	 * `null` while unknown, same as [netPnlProperty].
	 */
	val openPositionCountProperty = SimpleObjectProperty<Int>(null)

	/**
	 * This trade's own open positions. Empty until the first [applyPnl]
	 * with a loaded result.
	 */
	var openPositions: List<OpenPositionView> = emptyList(); private set

	/**
	 * Epoch seconds of the earliest execution; [Long.MAX_VALUE] when the
	 * trade has no executions.
	 */
	val startEpoch: Long =
		db.getExecutions().minByOrNull { it.getTimestamp() }?.getTimestamp()?.epochSeconds ?: Long.MAX_VALUE

	/**
	 * Updates [netPnlProperty] and [openPositionCountProperty] from
	 * [result], setting each only when its value changed. When
	 * [PnlResult.loaded], also takes [openPositions] from this trade's
	 * [TradePnl], or an empty list when the result has none for it.
	 */
	fun applyPnl(result: PnlResult) {
		val view = tradePnlView(result, db.getUuid())
		// Each property is set only when its value changes, so repeated results with the same
		// values fire no change listeners and cause no table redraws.
		if (netPnlProperty.get() != view.netPnl) {
			netPnlProperty.set(view.netPnl)
		}
		if (openPositionCountProperty.get() != view.openPositionCount) {
			openPositionCountProperty.set(view.openPositionCount)
		}

		// An unloaded result leaves the previous openPositions in place, so a reload in progress
		// doesn't blank the list; the two properties above are still updated from it.
		if (result.loaded) {
			val pnl = result.byTrade[db.getUuid()]
			// A loaded result with no entry for this trade means it has no open positions, not
			// that they are unknown.
			openPositions = pnl?.openPositions ?: emptyList()
		}
	}

	/**
	 * `true` when no positions remain open, `false` when some do, and
	 * `null` while the open-position count is still unknown.
	 */
	fun isFlat(): Boolean? = openPositionCountProperty.get()?.let { it == 0 }

	companion object {
		/**
		 * Dates only, with the same two-digit year rule as the order timestamps: 5 March 2024
		 * prints "05.03.24".
		 */
		private val DATE_FORMAT = LocalDateTime.Format { day(); char('.'); monthNumber(); char('.'); yearTwoDigits(baseYear = 2000) }
	}
}
