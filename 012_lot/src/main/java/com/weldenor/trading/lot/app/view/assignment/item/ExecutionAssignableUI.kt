/*
 * Builds one flat, display-ready row for the assignment tab from a TWS execution, a Flex execution
 * or an association that may link both. Each factory copies the fields it needs from its source
 * and keeps the entity references. The kept references let toExecutionAssignableItem turn the row
 * back into a command target, and they also drive the source label. The formatted strings are
 * computed once at construction, while source and side are worked out again on every read.
 */
package com.weldenor.trading.lot.app.view.assignment.item

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationAssignableItem
import com.weldenor.trading.lot.business.cmd.IbFlexExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.IbTwsExecutionAssignableItem
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char

/**
 * Unified UI-Item für den Assignment-Tab.
 *
 * Kapselt entweder einen reinen Flex-Execution-Eintrag, einen reinen TWS-Eintrag
 * oder eine Association aus beiden Quellen.
 */
class ExecutionAssignableUI(
    val id: Uuid,
    val symbol: String,
    val size: XBigNum?,
    val price: XBigNum?,
    val commission: XBigNum?,
    val timestamp: Instant?,
    val execId: String?,
    val accountId: String?,
    val ignored: Boolean,
    val assigned: Boolean,
    val twsExecution: IbTwsExecutionDB? = null,
    val flexExecution: IbFlexExecutionDB? = null,
    val association: ExecutionAssociationDB? = null,
) {

    /**
     * Factories are the intended way to build rows: each one sets exactly one kind of source
     * reference, so the error branch of toExecutionAssignableItem is not reached through them.
     */
    companion object {

        private val TIMESTAMP_FORMAT: DateTimeFormat<LocalDateTime> =
            LocalDateTime.Format {
                // Day, month and two-digit year relative to base 2000, separated by dots; the same
                // pattern is declared separately in ExecutionUI.
                day(); char('.'); monthNumber(); char('.'); yearTwoDigits(2000)
                char(' ')
                hour(); char(':'); minute(); char(':'); second()
            }

        /**
         * When remainingQty is given it replaces the execution quantity, so size and side reflect
         * what is still open. The commission sign is flipped, for example -1.25 shows as 1.25.
         */
        fun fromTws(
            tws: IbTwsExecutionDB,
            /** Wenn vorhanden: Restmenge anstelle der Ausführungsmenge. */
            remainingQty: XBigNum? = null,
        ): ExecutionAssignableUI = ExecutionAssignableUI(
            id = tws.getUuid(),
            symbol = tws.getSymbol() ?: "–",
            size = remainingQty ?: tws.getQuantity(),
            price = tws.getPrice(),
            commission = tws.getCommission()?.times(-1),
            timestamp = tws.getTime(),
            execId = tws.getExecId(),
            accountId = tws.getAccountId(),
            ignored = tws.getIgnored(),
            assigned = tws.getAssigned(),
            twsExecution = tws,
        )

        /**
         * Same mapping as fromTws. When dateTime is null the timestamp falls back to
         * creationTimestamp, so a Flex row without an execution time still sorts and displays.
         */
        fun fromFlex(
             flex: IbFlexExecutionDB,
             remainingQty: XBigNum? = null,
         ): ExecutionAssignableUI = ExecutionAssignableUI(
             id = flex.uuid,
             symbol = flex.symbol ?: "–",
             size = remainingQty ?: flex.quantity,
             price = flex.price,
             commission = flex.ibCommission?.times(-1),
             timestamp = flex.dateTime ?: flex.creationTimestamp,
             execId = flex.execId,
             accountId = flex.accountId,
             ignored = flex.ignored,
             assigned = flex.assigned,
             flexExecution = flex,
         )

        /**
         * Size comes from the association quantity, not from either execution. TWS wins for
         * symbol, price, execId and account, and Flex wins for the timestamp. The row counts as
         * ignored if either side is ignored, and assigned is always false.
         */
        fun fromAssociation(assoc: ExecutionAssociationDB): ExecutionAssignableUI {
            val tws = assoc.ibTwsExecution
            val flex = assoc.ibFlexExecution
            // If the Flex dateTime is null and there is no TWS execution, the timestamp stays
            // null. Only the TWS commission has its sign flipped; the Flex fallback is used as
            // stored.
            return ExecutionAssignableUI(
                id = assoc.uuid,
                symbol = tws?.getSymbol() ?: flex?.symbol ?: "–",
                size = assoc.quantity,
                price = tws?.getPrice() ?: flex?.price,
                commission = tws?.getCommission()?.times(-1) ?: flex?.ibCommission,
                timestamp = flex?.dateTime ?: tws?.getTime(),
                execId = tws?.getExecId() ?: flex?.execId,
                accountId = tws?.getAccountId() ?: flex?.accountId,
                ignored = (tws?.getIgnored() ?: false) || (flex?.ignored ?: false),
                assigned = false,
                twsExecution = tws,
                flexExecution = flex,
                association = assoc,
            )
        }
    }

    /** Vorbereitete UI-Formatierungen — alle Client-seitig aus den Rohwerten abgeleitet. */
    val formattedTimestamp: String =
        timestamp?.let { TIMESTAMP_FORMAT.format(it.toLocalDateTime(TimeZone.currentSystemDefault())) } ?: "–"

    /**
     * Absolute value, so -100 displays as "100"; the sign is shown by side instead.
     */
    val formattedSize: String = size?.abs()?.toString() ?: "–"

    val formattedPrice: String = price?.toString() ?: "–"

    val formattedCommission: String = commission?.toString() ?: "–"

    /**
     * Computed from which references are set, so only rows built by fromAssociation can show
     * "TWS+Flex".
     */
    val source: String
        get() = when {
            twsExecution != null && flexExecution != null -> "TWS+Flex"
            twsExecution != null -> "TWS"
            flexExecution != null -> "Flex"
            else -> "–"
        }

    /**
     * Follows the sign of size, which may be the remaining quantity from the factory; a size of
     * zero gives the same dash as null.
     */
    val side: String
        get() = when {
            size == null -> "–"
            size > XBigNum.ZERO -> "Buy"
            size < XBigNum.ZERO -> "Sell"
            else -> "–"
        }

    /**
     * Konvertiert in das Command-Target-Objekt: zuerst Association,
     * sonst Flex, sonst TWS.
     */
    fun toExecutionAssignableItem(): ExecutionAssignableItem = when {
        // Checked first, so association rows become association items even though they also carry
        // tws and flex references.
        association != null -> ExecutionAssociationAssignableItem(association)
        // Flex is preferred over TWS here, though rows from the single-source factories only ever
        // hold one of the two.
        flexExecution != null -> IbFlexExecutionAssignableItem(flexExecution)
        twsExecution != null -> IbTwsExecutionAssignableItem(twsExecution)
        else -> error("invalid state")
    }

    val hasAssociation get() = association != null
}
