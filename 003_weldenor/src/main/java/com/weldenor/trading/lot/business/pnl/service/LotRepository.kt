package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QPnlLotDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.lots.isZero
import com.weldenor.trading.lot.business.pnl.price.LotInterval
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import mu.KotlinLogging

/**
 * Lesezugriffe auf Lots und Trades.
 */
object LotRepository : EnhancedTransactional {

	/**
	 * Debug messages are built lazily, so the query text is only formatted when debug logging is
	 * on.
	 */
	private val logger = KotlinLogging.logger { }

	/** Ab dieser Zahl von Trade-UUIDs wird der Filter nicht mehr per IN (...), sondern im Speicher angewandt. */
	private const val MAX_IN_LIST = 500

	/**
	 * Each query gets its own profile location, so its profiling stats are kept apart.
	 */
	private val lotIntervalsProfile = ProfileLocation.create()
	private val lotProfile = ProfileLocation.create()
	private val activeLotProfile = ProfileLocation.create()
	private val tradeProfile = ProfileLocation.create()

	/**
	 * Alle Symbole mit ihrem Lot-Zeitraum (entry/exit).
	 *
	 * `select(...)` begrenzt das Select auf genau diese Spalten, damit werden keine PnlLots
	 * vollständig geladen.
	 * */
	fun lotIntervals(): List<LotInterval> =
		QPnlLotDB()
			.setProfileLocation(lotIntervalsProfile)
			.select("symbol, entryDay, exitDay")
			.findList().map { LotInterval(it.symbol, it.entryDay, it.exitDay) }

	/**
	 * Selektiert Lots und Trades der Query.
	 *
	 *  Ausgewiesen werden
	 * (a) alle Trades mit passender Lot-Auswahl und
	 * (b) alle übrigen passenden Trades (z.B. Active-Trades ohne Lots).
	 * */
	fun lots(query: PnlQuery): LotSelection {
		// Auflösung eines komplexen PnlQuery im Speicher:
		// 1. Query enthält leeres Mengenfilter -> keine Treffer
		// 2. Query enthält von-bis filter mit von>bis -> keine Treffer
		// 3. Query enthält keine Strategien und ist zugleich auf 'Without Strategy=false' gesetzt -> keine Treffer
		if (query.trades?.isEmpty() == true
			|| query.accounts?.isEmpty() == true
			|| query.states?.isEmpty() == true
			|| query.years?.isEmpty() == true
			|| (query.strategies?.isEmpty() == true && !query.withoutStrategy)
			|| (query.from != null && query.to != null && query.from > query.to)
		) {
			// Query nicht weiter ausführen wegen zu enger eingrenzung
			return LotSelection.empty(query)
		}

		// Ein Trade-Filter bis MAX_IN_LIST wird per IN abgefragt; darüber hinaus wird im Speicher gefiltert.
		val tradesIn = query.trades?.takeIf { it.size <= MAX_IN_LIST }
		// True only when a trade filter exists but is too large for IN, so callers filter the
		// fetched rows by UUID themselves.
		val inMemoryTradeFilter = query.trades != null && tradesIn == null

		// With more than MAX_IN_LIST UUIDs, all lots matching the other criteria are loaded first
		// and then reduced here.
		val lots = lotQuery(query, tradesIn)
			.findList()
			.let { found -> if (inMemoryTradeFilter) found.filter { it.trade.getUuid() in query.trades!! } else found }

		// Trades der Auswahl (inkl. Trades ohne Lots, z.B. Active)
		val trades = LinkedHashMap<Uuid, TradeDB>()
		// putIfAbsent keeps the first lot's trade per UUID, and the LinkedHashMap keeps the lot
		// order of entryTimestamp, then uuid.
		for (lot in lots) trades.putIfAbsent(lot.trade.getUuid(), lot.trade)

		if (query.includesTradesWithoutLots) {
			// Trades already taken from lots are kept; this only adds trades that have no matching
			// lot.
			tradeQuery(query, tradesIn)
				.findList()
				.asSequence()
					// Trade-Filter, sofern dieser nicht bereits direkt in der Query ausgeführt worden ist
				.filter { trade -> !inMemoryTradeFilter || trade.getUuid() in query.trades!! }
				.forEach { trades.putIfAbsent(it.getUuid(), it) }
		}

		val lotsByTrade = lots.groupBy { it.trade.getUuid() }
		// The count of trades can exceed the count of lot groups because of trades added without
		// lots.
		logger.debug { "Lot-Selektion: ${lots.size} Lots, ${trades.size} Trades für $query" }
		return LotSelection(query, trades, lotsByTrade)
	}

	/** Query der Lots samt Trade, Strategie und Account. */
	private fun lotQuery(query: PnlQuery, tradesIn: Set<Uuid>?): QPnlLotDB = QPnlLotDB()
		.setProfileLocation(lotProfile)
		.fetch("trade").fetch("trade.strategy").fetch("account")
			.also { q ->
				tradesIn?.let { q.trade.uuid.isIn(it) }
				// tradeQuery has no account or date filter, so trades without lots are not
				// narrowed by accounts, years or from/to.
				query.accounts?.let { q.account.accountNbr.isIn(it) }
				query.states?.let { q.trade.state.isIn(it) }
				// With both strategies and withoutStrategy set, trades match a listed strategy or
				// have none at all.
				if (query.strategies != null && query.withoutStrategy) {
					q.or()
						q.trade.strategy.uuid.isIn(query.strategies)
						q.trade.strategy.isNull()
					q.endOr()
				} else if (query.strategies != null)
					q.trade.strategy.uuid.isIn(query.strategies)
				else if (query.withoutStrategy)
					q.trade.strategy.isNull()
				// A lot counts for a year by its exitDay, or by its entryDay while still open;
				// years are OR-ed.
				query.years?.let { years ->
					// -- year from exitDay if exitDay not null, else entryDay
					q.or()
					years.forEach { year ->
						val firstDay = LocalDate(year, 1, 1)
						val lastDay = LocalDate(year, 12, 31)
						q.and()
						q.exitDay.between(firstDay, lastDay)
						q.endAnd()

						q.and()
						q.exitDay.isNull()
						q.entryDay.between(firstDay, lastDay)
						q.endAnd()
					}
					q.endOr()
				}
				if (query.from != null || query.to != null) {
					// An open-ended range is closed with far-off bounds, so one BETWEEN works for
					// either side missing.
					val firstDay = query.from ?: LocalDate(1900, 1, 1)
					val lastDay = query.to ?: LocalDate(9999, 12, 31)
					q.or()
					q.and().exitDay.between(firstDay, lastDay).endAnd()
					q.and().exitDay.isNull().entryDay.between(firstDay, lastDay).endAnd()
					q.endOr()
				}
				// Keeps lots of ACTIVE trades, plus lots of any trade that has a lot with exitDay
				// on that day.
				query.activeOrClosedOn?.let { day ->
					q.or()
					q.trade.state.eq(TradeState.ACTIVE)
					q.trade.uuid.isIn(
						// Subselect: Trade-UUIDs mit am Stichtag geschlossenen Lots
						QPnlLotDB()
							.setProfileLocation(activeLotProfile)
							.select("trade")
							.setDistinct(true)
							.exitDay.eq(day)
							.query()
					)
					q.endOr()
				}
				q.orderBy().entryTimestamp.asc().uuid.asc()
			}

	/** Query der ausgewiesenen Trades (ohne Lots). */
	private fun tradeQuery(query: PnlQuery, tradesIn: Set<Uuid>?): QTradeDB = QTradeDB()
		.setProfileLocation(tradeProfile)
		.fetch("strategy")
			.also { q ->
				tradesIn?.let { q.uuid.isIn(it) }
				query.states?.let { q.state.isIn(it) }
				if (query.strategies != null && query.withoutStrategy) {
					q.or()
						q.strategy.uuid.isIn(query.strategies)
						q.strategy.isNull()
					q.endOr()
				} else if (query.strategies != null)
					q.strategy.uuid.isIn(query.strategies)
				else if (query.withoutStrategy)
					q.strategy.isNull()
				// -- show only ACTIVE trades
				if (query.activeOrClosedOn != null)
					// With activeOrClosedOn set, lot-less trades only count if ACTIVE, since a
					// closed trade without lots has no exit day to match.
					q.state.eq(TradeState.ACTIVE)
			}

	/**
	 * System-Currency-Figuren der selektierten Lots.
	 *
	 * `fx` ist der Kursgeber für die nicht gespeicherten Raten.
	 */
	fun realizedFigures(
		lots: List<PnlLotDB>,
		currency: String,
		fx: FxLookup = FxLookup.default
	): RealizedFigures {
		// Empty input gives zero amounts and a null trade currency instead of failing on the
		// currency check.
		if (lots.isEmpty()) {
			val zero = PnlAmount.zero(currency)
			return RealizedFigures(
				realized = zero,
				commission = zero,
				settlement = zero,
				tradeCurrency = null,
				lotsWithoutFx = 0,
				lotsWithoutPrice = 0,
			)
		}

		// Non-null only when every lot has the same non-blank currency; two currencies, or a
		// single blank one, give null.
		val tradeCurrencies = lots.map { it.currency }.distinct().singleOrNull()?.takeIf { tradeCurrency: String -> tradeCurrency.isNotBlank() }
		var realized: XBigNum = XBigNum.ZERO
		var settlements: XBigNum? = XBigNum.ZERO
		var commissions: XBigNum? = XBigNum.ZERO
		var commissionsOnTradeCurrency = tradeCurrencies != null
		var missingPrice = false
		var lotsWithoutAmounts = 0
		val systemPnl = SystemSum(currency)
		val systemSettlements = SystemSum(currency)
		val systemCommissions = SystemSum(currency)
		var lotsWithoutFxRate = 0
		val lotsWithoutFxLookup = HashSet<Uuid>()
		lots.forEach { lot: PnlLotDB ->
			val rate = LotRates(lot, currency, fx)
			var missingRate = false

			// Betrag mit der FX-Rate in die System-Summe übernehmen; fehlt die Rate, wird das vermerkt
			fun XBigNum?.add(sum: SystemSum, rateOf: () -> XBigNum?) {
				// Zero and null amounts are skipped, so a missing FX rate only counts when there
				// is something to convert.
				if (this != null && !this.isZero()) {
					val fxRate = rateOf()
					if (fxRate == null) {
						missingRate = true
						sum.missing = true
					} else {
						// The sum keeps growing even after a rate went missing, so the approx
						// figure still holds every converted amount.
						sum.value += this * fxRate
					}
				}
			}

			// P&L
			// ----------------------------------------------------------------------------------------------------
			//   Offene Lots: gezählt wird nur ein fehlender Einstiegskurs
			if (lot.isOpen) {
				// Open lots add no P&L; only a missing entry price is counted.
				if (lot.entryPrice == null) ++lotsWithoutAmounts
			} else {
				lot.pnl?.let {
					realized = realized.plus(it)
					it.add(systemPnl) { rate.pnl() }
				} ?: run {
					// A closed lot without pnl marks the system P&L as missing, so its exact
					// system figure becomes null.
					++lotsWithoutAmounts
					missingPrice = true
					systemPnl.missing = true
				}
			}
			// Settlements
			// ----------------------------------------------------------------------------------------------------
			//   > Settlement-Anteile fließen in realizedPnl voll mit ein
			lot.settlementEntry?.let {
				settlements = settlements!!.plus(it)
				it.add(systemSettlements) { rate.settlementEntry() }
				// Settlements are added to the system P&L as well as to their own sum, so realized
				// P&L includes them in both currencies.
				it.add(systemPnl) { rate.settlementEntry() }
			}
			lot.settlementExit?.let {
				settlements = settlements!!.plus(it)
				it.add(systemSettlements) { rate.settlementExit() }
				it.add(systemPnl) { rate.settlementExit() }
			}
			// Commissions
			// ----------------------------------------------------------------------------------------------------
			//   > Commissions-Anteile fließen nicht in realizedPnl mit ein
			//   > Trade-Summe nur, wenn alle Commissions in der Trade-Currency anfallen
			val entry = lot.commissionEntry
			commissions = commissions!!.plus(entry)
			if (!entry.isZero()) {
				val tradeCurrency = lot.commissionEntryCurrency ?: lot.currency
				// A non-zero commission in another currency than the common trade currency cancels
				// the trade-currency commission sum; zero commissions never do.
				if (tradeCurrency != tradeCurrencies) commissionsOnTradeCurrency = false
			}
			entry.add(systemCommissions) { rate.commissionEntry() }
			lot.commissionExit?.let {
				commissions = commissions!!.plus(it)
				if (!it.isZero()) {
					val tradeCurrency = lot.commissionExitCurrency ?: lot.currency
					if (tradeCurrency != tradeCurrencies) commissionsOnTradeCurrency = false
				}
				it.add(systemCommissions) { rate.commissionExit() }
			}

			// A lot is counted once, however many of its amounts lacked a rate.
			if (missingRate) {
				++lotsWithoutFxRate
				lotsWithoutFxLookup += lot.uuid
			}
		}
		// The trade-currency P&L is dropped if any closed lot lacks a pnl, or if the lots do not
		// share one non-blank currency.
		val trade = tradeCurrencies?.takeIf { !missingPrice }?.let {
			Money((realized + settlements!!), it)
		}
		// No safe call is needed here, because commissionsOnTradeCurrency starts false when
		// tradeCurrencies is null.
		val commissionTrade = tradeCurrencies.takeIf { commissionsOnTradeCurrency }?.let {
			Money((commissions!!), it)
		}
		val settlementsTrade = tradeCurrencies?.let {
			Money((settlements!!), it)
		}

		return RealizedFigures(
			realized = systemPnl.toAmount(trade),
			commission = systemCommissions.toAmount(commissionTrade),
			settlement = systemSettlements.toAmount(settlementsTrade),
			tradeCurrency = tradeCurrencies,
			lotsWithoutFx = lotsWithoutFxRate,
			lotsWithoutPrice = lotsWithoutAmounts,
			missingFxLots = lotsWithoutFxLookup,
		)
	}

	/**
	 * FX-Raten für ein Lot.
	 */
	class LotRates(
		private val lot: PnlLotDB,
		private val currency: String,
		private val fx: FxLookup
	) {

		/** Betrag des Feldes bereits in der System-Currency gespeichert -> keine Umrechnung notwendig. */
		private val stored: Boolean = lot.systemCurrency == currency

		/** Rate currency -> System-Currency am Tag `day`. */
		private fun lookup(from: String?, day: LocalDate?): XBigNum? = if (!from.isNullOrBlank() && day != null)
			fx.rate(from, currency, day)
		else null

		/**
		 * P&L and exit amounts convert at the exit day, entry amounts at the entry day.
		 */
		fun pnl(): XBigNum? =
			if (stored) lot.fxPnl else lookup(lot.currency, lot.exitDay)

		fun commissionEntry(): XBigNum? =
			if (stored) lot.fxCommissionEntry else lookup((lot.commissionEntryCurrency ?: lot.currency), lot.entryDay)

		fun commissionExit(): XBigNum? =
			if (stored) lot.fxCommissionExit else lookup((lot.commissionExitCurrency ?: lot.currency), lot.exitDay)

		fun settlementEntry(): XBigNum? =
			if (stored) lot.fxSettlementEntry else lookup(lot.currency, lot.entryDay)

		fun settlementExit(): XBigNum? =
			if (stored) lot.fxSettlementExit else lookup(lot.currency, lot.exitDay)
	}

	/** Summe einer Betragsart in System-Currency; `missing` = mindestens ein Betrag nicht umgerechnet. */
	class SystemSum(private val currency: String) {
		var value: XBigNum = XBigNum.ZERO
		var missing = false

		/**
		 * system is null once any amount could not be converted, while approx always carries the
		 * partial sum.
		 */
		fun toAmount(trade: Money?) = PnlAmount(
			trade = trade,
			system = if (missing) null else Money(value, currency),
			systemPartial = Money(value, currency),
		)
	}
}
