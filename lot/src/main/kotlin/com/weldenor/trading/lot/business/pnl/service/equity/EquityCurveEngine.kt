package com.weldenor.trading.lot.business.pnl.service.equity

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.lots.toNewYorkDay
import com.weldenor.trading.lot.business.pnl.price.NyseTradingCalendar
import com.weldenor.trading.lot.business.pnl.price.SnapshotLookup.priceAt
import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.business.pnl.service.LotSelection
import com.weldenor.trading.lot.business.pnl.service.PnlQuality
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * Equity curve of a lot selection in one currency.
 *
 * One point per NYSE trading day from the first lot entry to today, taken at the 16:00 close:
 * the net booked so far (P&L and settlements of closed lots minus commissions, each converted with
 * the lot's rates as [LotRepository.LotRates] gives them) plus the mark-to-market of every lot open
 * at that close, valued with the latest price snapshot at or before it. The curve starts at 0 at
 * the first entry and ends now with everything booked, open lots at their current prices (when
 * given) or last marks.
 */
internal object EquityCurveEngine {

    /** New York close at which a day's point is taken. */
    private val NY_CLOSE = LocalTime(16, 0)

    /** An amount booked on [day] in the curve currency: an entry (commission, settlement) or an exit. */
    data class RealizedEvent(val day: LocalDate, val amount: XBigNum)

    fun calculate(
        selection: LotSelection,
        currency: String,
        fxLookup: FxLookup,
        priceSamplesFor: (String, Instant, Instant) -> List<PriceSnapshotDB>,
        livePriceByContract: Map<Contract, MarketPrice>,
        clock: Clock,
    ): EquityCurveData {
        val lots = selection.lots
        // An empty selection gives no points at all, not even the zero start.
        if (lots.isEmpty()) return EquityCurveData(emptyList(), currency)
        val now = clock.now()
        val today = now.toNewYorkDay()

        val missingFx = HashSet<PnlLotDB>()
        // Sorted by day so the cursor below adds each event exactly once as days advance.
        val events = lots.flatMap { realizedEvents(it, currency, fxLookup) { missingFx += it } }
            .sortedWith(RealizedEventDayComparator())

        val first = lots.minOf { it.entryDay }
        // Price samples of every symbol held at some close, loaded once for the whole span.
        val samples = lots.filter { it.exitDay == null || it.exitDay!! > it.entryDay }
            .map { selection.symbolKey(it.symbol) }
            .distinct()
            .associateWith { priceSamplesFor(it, first.closeInstant(), now) }

        // Zero start, placed no later than the first day's close so it precedes every daily point.
        val points = arrayListOf(EquityDataPoint(minOf(lots.minOf { it.entryTimestamp }, first.closeInstant()).epochSeconds, 0.0))
        val lastMark = HashMap<PnlLotDB, XBigNum>()
        var carriedForwardDays = 0
        var daysWithoutPrice = 0
        var booked = XBigNum.ZERO
        var next = 0
        var day = first
        while (day <= today) {
            val close = day.closeInstant()
            // Stops at a close still ahead, so today gets a point only after 16:00 New York.
            if (close > now) break
            // No point on non-trading days; their events are added at the next trading day.
            if (!NyseTradingCalendar.isTradingDay(day)) {
                day = day.plus(1, DateTimeUnit.DAY)
                continue
            }
            while (next < events.size && events[next].day <= day) booked += events[next++].amount
            var open = XBigNum.ZERO
            var carried = false
            var withoutPrice = false
            for (lot in lots.filter { it.isOpenAt(day) }) {
                // Every lot open at a close has a samples key; lots exited on their entry day were
                // left out since isOpenAt never holds for them.
                val price = samples[selection.symbolKey(lot.symbol)].orEmpty().priceAt(close, lot.entryTimestamp)
                val mark = price?.let { markToMarket(lot, it, currency, day, fxLookup) { missingFx += lot } }
                when {
                    // Falls back to the lot's last mark (a carried day), else adds nothing and
                    // counts the day without price.
                    mark != null -> {
                        lastMark[lot] = mark
                        open += mark
                    }
                    lastMark[lot] != null -> {
                        carried = true
                        open += lastMark.getValue(lot)
                    }
                    else -> withoutPrice = true
                }
            }
            // Counted per day: several carried or unpriced lots on one day add one.
            if (carried) carriedForwardDays++
            if (withoutPrice) daysWithoutPrice++
            points += EquityDataPoint(close.epochSeconds, (booked + open).toDouble())
            day = day.plus(1, DateTimeUnit.DAY)
        }

        // True whenever live prices were passed in, even if none matched an open lot.
        val liveEndpoint = livePriceByContract.isNotEmpty()
        run {
            var open = XBigNum.ZERO
            for (lot in lots.filter { it.isOpen }) {
                val contract = selection.contractOf(lot.symbol)
                val live = contract?.let { livePriceByContract[it]?.price }
                    ?.let { markToMarket(lot, it, currency, today, fxLookup) { missingFx += lot } }
                // Open lots end at the live price, else their last mark, else zero.
                open += live ?: lastMark[lot] ?: XBigNum.ZERO
            }
            booked = events.fold(XBigNum.ZERO) { sum, event -> sum + event.amount }
            points += EquityDataPoint(now.epochSeconds, (booked + open).toDouble())
        }

        return EquityCurveData(
            points = points,
            currency = currency,
            quality = EquityCurveQuality(carriedForwardDays, daysWithoutPrice, missingFx.size, liveEndpoint),
        )
    }

    /**
     * A trade's value at a period start in the curve currency: the net booked before it plus the
     * mark-to-market of the lots open at it. [net] is null when an open lot had no price or entry
     * price then; [quality] counts such lots and the amounts without a rate.
     */
    data class BoundaryValue(val net: XBigNum?, val quality: PnlQuality)

    /**
     * The value of every trade of [selection] at [start], the baseline that period P&L is measured
     * from: amounts booked on New York days before the start, plus the open lots valued with the
     * latest price snapshot at or before it.
     */
    fun before(
        selection: LotSelection,
        currency: String,
        start: Instant,
        fx: FxLookup,
        snapshots: (String, Instant, Instant) -> List<PriceSnapshotDB>,
    ): Map<Uuid, BoundaryValue> {
        val startDay = start.toNewYorkDay()
        val samples = HashMap<String, List<PriceSnapshotDB>>()
        return selection.lotsByTrade.mapValues { (_, lots) ->
            val missingFx = HashSet<PnlLotDB>()
            var withoutPrice = 0
            var net: XBigNum? = lots
                .flatMap { realizedEvents(it, currency, fx) { missingFx += it } }
                .filter { it.day < startDay }
                .fold(XBigNum.ZERO) { sum, event -> sum + event.amount }
            // Open at start: entered strictly before it and exited at or after it, or not at all.
            for (lot in lots.filter { it.entryTimestamp < start && (it.exitTimestamp?.let { exit -> exit >= start } ?: true) }) {
                val key = selection.symbolKey(lot.symbol)
                // Cached per symbol key, loaded from the earliest entry of the whole selection up
                // to start.
                val price = samples.getOrPut(key) { snapshots(key, selection.lots.minOf { it.entryTimestamp }, start) }
                    .priceAt(start, lot.entryTimestamp)
                val mark = price?.let { markToMarket(lot, it, currency, startDay, fx) { missingFx += lot } }
                // One unpriced lot nulls the trade's net, but the loop goes on so every such lot
                // is counted.
                if (mark == null) {
                    withoutPrice++
                    net = null
                } else {
                    net = net?.plus(mark)
                }
            }
            BoundaryValue(net, PnlQuality(lotsWithoutFx = missingFx.size, lotsWithoutPrice = withoutPrice))
        }
    }

    /**
     * Entry commission and settlement on the entry day, P&L, exit settlement and exit commission on
     * the exit day. An amount without a rate into [currency] is left out and the lot reported.
     */
    private fun realizedEvents(lot: PnlLotDB, currency: String, fx: FxLookup, missing: () -> Unit): List<RealizedEvent> {
        val rates = LotRepository.LotRates(lot, currency, fx)
        fun convert(amount: XBigNum?, rate: () -> XBigNum?): XBigNum {
            // Null or zero amounts skip the rate lookup, so they never report a missing rate.
            if (amount == null || amount.compareTo(XBigNum.ZERO) == 0) return XBigNum.ZERO
            // Without a rate the amount adds zero and the lot is reported.
            return rate()?.let { amount * it } ?: XBigNum.ZERO.also { missing() }
        }
        // E.g. settlement 100 and commission 2, both at rate 1.1, give 107.8.
        val entry = convert(lot.settlementEntry) { rates.settlementEntry() } - convert(lot.commissionEntry) { rates.commissionEntry() }
        val exitDay = lot.exitDay ?: return listOf(RealizedEvent(lot.entryDay, entry))
        val exit = convert(lot.pnl) { rates.pnl() } + convert(lot.settlementExit) { rates.settlementExit() } -
            convert(lot.commissionExit) { rates.commissionExit() }
        return listOf(RealizedEvent(lot.entryDay, entry), RealizedEvent(exitDay, exit))
    }

    /** Unrealized value of an open lot at [price], in [currency] at the rate of [day]; null without entry price or rate. */
    private fun markToMarket(lot: PnlLotDB, price: XBigNum, currency: String, day: LocalDate, fx: FxLookup, missing: () -> Unit): XBigNum? {
        val entryPrice = lot.entryPrice ?: return null
        // E.g. quantity 10, entry 100, price 105, multiplier 1 gives 50 before conversion.
        val value = lot.quantity * (price - entryPrice) * lot.multiplier
        // A blank lot currency counts as a missing rate.
        val rate = if (lot.currency.isBlank()) null else fx.rate(lot.currency, currency, day)
        return if (rate == null) null.also { missing() } else value * rate
    }

    /** Open at the close of [day]: entered by then and not exited on or before it. */
    private fun PnlLotDB.isOpenAt(day: LocalDate): Boolean = entryDay <= day && (exitDay?.let { it > day } ?: true)

    private fun LocalDate.closeInstant(): Instant = atTime(NY_CLOSE).toInstant(newYorkTimezone)
}
