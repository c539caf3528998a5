/*
 * Checks both sides of a trade booking and collects every problem found, rather than stopping at
 * the first. validate checks the account and the timestamp, then each side. When a side has a
 * trade, a nonzero size and a readable symbol, it also calls positionAt, which sums open lot
 * quantities as of the timestamp, and laterExecutions, which counts executions after the
 * timestamp. Excluded executions are treated as if they did not exist.
 */
package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QExecutionDB
import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal object BookTradeRules {

    fun validate(
        side1: BookTradeSideInput,
        side2: BookTradeSideInput,
        timestamp: Instant,
        account: AccountDB?,
        existing: Collection<ExecutionDB> = emptyList(),
    ): List<BookTradeIssue> = mutableListOf<BookTradeIssue>().apply {

        if (account == null) add(BookTradeIssue.AccountMissing)
        if (timestamp > now()) add(BookTradeIssue.TimestampInFuture)

        // Sides are tagged 1 and 2 so each issue names its side, and both sides are always
        // checked.
        listOf(1 to side1, 2 to side2).forEach { (n, side) ->
            val trade = side.trade
            when {
                trade == null                       -> add(BookTradeIssue.TradeMissing(n))
                trade.getState() == TradeState.ARCHIVED  -> add(BookTradeIssue.TradeArchived(n))
            }

            val size = side.size
            // A zero size fails here because it has no sign to compare against the position below.
            if (size == null || size.sign() == 0) add(BookTradeIssue.SizeMissingOrZero(n))

            val price = side.price
            // A zero price passes; only a missing or negative price fails.
            if (price == null || price.sign() < 0) add(BookTradeIssue.PriceMissingOrNegative(n))

            val contract = BookTradeDefaults.contractOf(side.symbol)
            if (contract == null) add(BookTradeIssue.SymbolUnreadable(n))

            val multiplier = side.multiplier
            if (multiplier == null || multiplier.sign() <= 0) {
                add(BookTradeIssue.MultiplierMissingOrNotPositive(n))
            }

            // An archived trade still reaches these position checks; only a missing trade, size or
            // contract skips them.
            if (trade != null && size != null && size.sign() != 0 && contract != null) {
                val excluded = existing.mapTo(HashSet()) { it.getUuid() }
                val position = positionAt(trade, contract, timestamp, excluded)
                // The size must reduce the position without reversing it: with a position of 10, a
                // size of -4 or -10 passes, while -12, +4 or any size on a flat position adds
                // PositionTooSmall.
                val closes = position.sign() != 0 &&
                    position.sign() != size.sign() &&
                    size.abs() <= position.abs()
                if (!closes) add(BookTradeIssue.PositionTooSmall(n, position))

                val later = laterExecutions(trade, contract, timestamp, excluded)
                if (later > 0) add(BookTradeIssue.LaterExecutionsExist(n, later))
            }
        }
    }

    /** Signed open position on the contract as of [timestamp], ignoring the [excludedExecutions]. */
    fun positionAt(
        trade: TradeDB,
        contract: Contract,
        timestamp: Instant,
        excludedExecutions: Set<Uuid> = emptySet(),
    ): XBigNum {
        // Lots are loaded for this trade alone and then kept only where their symbol key equals
        // the contract's symbol.
        val selection = LotRepository.lots(PnlQuery(trades = setOf(trade.getUuid())))
        val key = contract.symbol
        return selection
            .lotsOf(trade.getUuid())
            .asSequence()
            .filter { selection.symbolKey(it.symbol) == key }
            .filterNot { it.entryExecution?.getUuid() in excludedExecutions }
            .filter { it.entryTimestamp <= timestamp }
            // a lot closed by then stays open only if its closing execution is excluded
            .filterNot { it.exitTimestamp?.let { exit -> exit <= timestamp } == true && it.exitExecution?.getUuid() !in excludedExecutions }
            .fold(XBigNum.ZERO) { acc, lot -> acc + lot.quantity }
    }

    /**
     * Only executions strictly after the timestamp count, and an execution whose symbol yields no
     * contract never matches.
     */
    fun laterExecutions(
        trade: TradeDB,
        contract: Contract,
        timestamp: Instant,
        excludedExecutions: Set<Uuid> = emptySet(),
    ): Int = QExecutionDB()
        .trade.uuid.eq(trade.getUuid())
        .timestamp.gt(timestamp)
        .findList()
        .count { it.getUuid() !in excludedExecutions && BookTradeDefaults.contractOf(it.getSymbol())?.symbol == contract.symbol }
}
