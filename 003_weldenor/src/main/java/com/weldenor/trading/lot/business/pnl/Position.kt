package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.bignum.XBigNum.Companion.ZERO
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlin.time.Instant

/**
 * Calculate all positions (open and closed) based on execution history
 *
 * @param executions List of all executions
 * @param timestamp If provided, only include executions before this timestamp
 */
fun calculateAllPositions(
    executions: List<PosExecution>,
    timestamp: Instant? = null,
): PnlRealized {
    // Check if we have any executions before the cutoff
    val hasExecutionsBeforeCutoff = executions.any { timestamp?.let { cutoff -> it.timestamp >= cutoff } != true }

    // When every execution is at or after the cutoff, or the list is empty, the result is empty
    // with zero totals. The same result would come from the full path.
    if (!hasExecutionsBeforeCutoff) {
        return PnlRealized(
            timestamp ?: now(),
            emptyList(),
            emptyList(),
            ZERO,
            ZERO,
        )
    }

    val executionsBySymbol = executions
        .groupBy { it.symbol }

    val openPositions = mutableListOf<OpenPosition>()
    val closedPositions = mutableListOf<ClosedPosition>()
    var totalPnl: XBigNum = ZERO
    var totalCommission: XBigNum = ZERO

    executionsBySymbol.forEach { (symbol, symbolExecutions) ->
        // Sort by timestamp to ensure chronological FIFO processing
        val sortedExecutions = symbolExecutions.sortedBy { it.timestamp }
        // The cutoff is applied again inside, so executions at or after it add no commission and
        // open no lots.
        val symbolResult = calculateAllPositionsForSymbol(symbol, sortedExecutions, timestamp)

        openPositions.addAll(symbolResult.openPositions)
        closedPositions.addAll(symbolResult.closedPositions)
        // Totals are summed across symbols. Each symbol's figures come only from its own
        // executions.
        totalPnl += symbolResult.pnl
        totalCommission += symbolResult.commission
    }

    return PnlRealized(
        timestamp ?: now(),
        openPositions,
        closedPositions,
        totalPnl,
        totalCommission,
    )
}

/** Calculate open and closed positions for a specific symbol (internal function). */
private fun calculateAllPositionsForSymbol(
    symbol: Contract,
    executions: List<PosExecution>,
    timestamp: Instant?,
): PnlRealized {
    // Track open positions as a queue (FIFO)
    val lots = ArrayDeque<MutableLot>()
    val closedPositions = mutableListOf<ClosedPositionData>()
    var totalPnl: XBigNum = ZERO
    var totalCommission: XBigNum = ZERO

    executions
        .filter { execution -> !(timestamp != null && execution.timestamp >= timestamp) }
        .forEach { execution ->
            totalCommission += execution.commission

            // Determine position change direction
            val currentPosition = lots.fold(ZERO as XBigNum) { acc, lot -> acc + lot.qty }
            // A zero quantity is treated as opening and adds a zero-qty lot; it never matches the
            // closing branch.
            val isOpening =
                currentPosition == ZERO ||
                        (currentPosition > ZERO && execution.quantity > ZERO) ||
                        (currentPosition < ZERO && execution.quantity < ZERO)

            if (isOpening) {
                // Opening or adding to position
                lots.addLast(
                    MutableLot(
                        qty = execution.quantity,
                        price = execution.price,
                        timestamp = execution.timestamp,
                        multiplier = execution.multiplier,
                        commission = execution.commission,
                        originalQty = execution.quantity,
                    ),
                )
            } else {
                // Closing means pairing contraries
                var remainingToClose = execution.quantity.abs()
                // Taken from the net position before this execution. All lots share one sign while
                // this holds, so it also applies to every lot consumed.
                val isLong = currentPosition > ZERO
                // Per-unit commission
                val closingCommission = if (execution.quantity.abs() != ZERO) {
                    // Commission and settlement are spread per unit so that partial closes against
                    // several lots take proportional shares.
                    execution.commission.div(execution.quantity.abs())
                } else {
                    ZERO
                }

                val settlement = execution.settlement
                val settlementPerUnit = settlement?.let { settlementAmount ->
                    if (execution.quantity.abs() != ZERO) {
                        settlementAmount.div(execution.quantity.abs())
                    } else {
                        ZERO
                    }
                } // Per-unit settlement

                // FIFO: the oldest lot is closed first. The loop stops when the execution is used
                // up or no lots remain.
                while (remainingToClose > ZERO && lots.isNotEmpty()) {
                    val openLot = lots.first()
                    val openQty = openLot.qty.abs()
                    val closeQty = minOf(remainingToClose, openQty)

                    // Calculate realized P&L as per formula
                    val pnl = if (isLong) {
                        // Long position: (closingPrice - lotPrice) × qty
                        closeQty * (execution.price - openLot.price) * openLot.multiplier
                    } else {
                        // Short position: (lotPrice - closingPrice) × qty
                        closeQty * (openLot.price - execution.price) * openLot.multiplier
                    }

                    totalPnl += pnl

                    // Calculate commission allocation
                    // Opening commission allocation
                    val openingCommissionPerUnit = if (openLot.originalQty.abs() != ZERO) {
                        // The per-unit opening commission uses originalQty, not the reduced qty,
                        // so each partial close of a lot gets an equal share per unit.
                        openLot.commission.div(openLot.originalQty.abs())
                    } else {
                        ZERO
                    }

                    // Each closed slice carries its share of both commissions. Example: a lot
                    // opened as 10 units with commission 5 has 0.5 per unit; closing 4 units with
                    // closing commission 0.2 per unit gives (0.5 + 0.2) * 4 = 2.8.
                    val closedCommission = (openingCommissionPerUnit + closingCommission) * closeQty

                    // Calculate settlement allocation for this portion
                    val closedSettlement = settlementPerUnit?.let { it.times(closeQty) }

                    closedPositions.add(
                        ClosedPositionData(
                            contract = symbol,
                            quantity = closeQty,
                            entryPrice = openLot.price,
                            exitPrice = execution.price,
                            entryTimestamp = openLot.timestamp,
                            exitTimestamp = execution.timestamp,
                            multiplier = openLot.multiplier,
                            pnl = pnl,
                            commission = closedCommission,
                            settlement = closedSettlement,
                        ),
                    )

                    // Update open lot (reduce quantity, preserve sign for short positions)
                    openLot.qty = if (openLot.qty > ZERO) {
                        // The lot's sign is kept while its size shrinks toward zero. Reaching zero
                        // removes it from the queue.
                        openLot.qty.minus(closeQty)
                    } else {
                        openLot.qty.plus(closeQty)
                    }

                    if (openLot.qty.abs() == ZERO) {
                        lots.removeFirst()
                    }

                    remainingToClose -= closeQty
                }

                // Quantity beyond the closed lots opens a position in the opposite direction
                if (remainingToClose > ZERO) {
                    // The leftover quantity takes the sign of the execution, so the position
                    // flips. Selling 15 against a long of 10 closes 10 and leaves a short lot of
                    // -5.
                    val newQty = if (execution.quantity > ZERO) remainingToClose else -remainingToClose
                    // Only the part of the closing commission not allocated to closed slices goes
                    // to the new lot, so it is not counted twice.
                    val excessCommission = closingCommission * remainingToClose
                    lots.addLast(
                        MutableLot(
                            qty = newQty,
                            price = execution.price,
                            timestamp = execution.timestamp,
                            multiplier = execution.multiplier,
                            commission = excessCommission,
                            originalQty = newQty,
                        ),
                    )
                }
            }
        }

    // Remaining lots are open positions; qty already signed
    val openPositions = lots.map { openLot ->
        OpenPositionData(
            contract = symbol,
            quantity = openLot.qty,
            entryPrice = openLot.price,
            entryTimestamp = openLot.timestamp,
            multiplier = openLot.multiplier,
        )
    }

    return PnlRealized(
        timestamp ?: now(),
        openPositions,
        closedPositions,
        totalPnl,
        totalCommission,
    )
}

/**
 * Calculate only open positions based on execution history
 */
fun calculateOpenPositions(executions: List<PosExecution>): List<OpenPosition> {
    // An empty input returns early before grouping.
    if (executions.isEmpty()) return emptyList()

    // Group executions by symbol
    val executionsBySymbol = executions.groupBy { it.symbol }

    val allPositions = mutableListOf<OpenPosition>()

    executionsBySymbol.forEach { (symbol, symbolExecutions) ->
        val symbolPositions = calculateOpenPositionsForSymbol(symbol, symbolExecutions)
        allPositions.addAll(symbolPositions)
    }

    return allPositions
}

/**
 * Calculate open positions for a specific symbol
 */
private fun calculateOpenPositionsForSymbol(
    symbol: Contract,
    executions: List<PosExecution>,
): List<OpenPosition> {
    // Calculate current net position
    val netPosition = executions.fold(ZERO as XBigNum) { acc, execution ->
        acc + execution.quantity
    }

    // A flat net position returns no lots, even when fills in both directions exist.
    if (netPosition == ZERO) return emptyList()

    // Determine if we're long or short
    val isLong = netPosition > ZERO

    // Build position up to the current net position
    val sortedExecutions = executions.sortedBy { it.timestamp }
    var remainingToAccount = netPosition.abs()
    val openLots = ArrayDeque<OpenPosition>()

    // Walk back from the latest execution
    for (i in sortedExecutions.size - 1 downTo 0) {
        if (remainingToAccount == ZERO) break

        val execution = sortedExecutions[i]
        val isSameDirection = (isLong && execution.quantity > ZERO) || (!isLong && execution.quantity < ZERO)

        if (isSameDirection) {
            // The oldest counted execution may be only partly included. With a net of 7 and later
            // buys of 5 and 4, the lots are 2 from the earlier buy and 5 from the later one.
            val qtyToAccount = minOf(remainingToAccount, execution.quantity.abs())
            val adjustedQty = if (isLong) qtyToAccount else -qtyToAccount

            val position = OpenPositionData(
                contract = symbol,
                quantity = adjustedQty,
                entryPrice = execution.price,
                entryTimestamp = execution.timestamp,
                multiplier = execution.multiplier,
            )

            // Adding at the front restores ascending time order while walking backwards.
            openLots.addFirst(position) // Add to front for chronological order
            remainingToAccount -= qtyToAccount
        }
    }

    return openLots.toList()
}

/**
 * Extension function to convert ExecutionDB to PosExecution
 */
fun ExecutionDB.toPosExecution(): PosExecution {
    return PosExecutionExecutionDbWrapper(this)
}

/**
 * Extension function to convert a list of ExecutionDB to PosExecution list
 */
fun List<ExecutionDB>.toPosExecutions(): List<PosExecution> {
    return this.map { it.toPosExecution() }
}

/**
 * Extension function to calculate open positions from ExecutionDB list
 */
fun List<ExecutionDB>.toOpenPositions(): List<OpenPosition> {
    return calculateOpenPositions(this.toPosExecutions())
}

/**
 * Extension function to calculate all positions from ExecutionDB list
 */
fun List<ExecutionDB>.toAllPositions(timestamp: Instant? = null): PnlRealized {
    return calculateAllPositions(this.toPosExecutions(), timestamp)
}
