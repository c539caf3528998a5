/*
 * Maps one row of the pnl_lot table, a quantity of one symbol tied to a trade and account, with
 * entry data always set and exit data, commissions, settlements and system-currency amounts filled
 * as they become known. A lot counts as open until its exit timestamp is set, and identity rests
 * solely on the uuid.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum
import io.ebean.annotation.NotNull
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Version
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

@Entity
@Table(name = "pnl_lot")
class PnlLotDB {

    /**
     * Generated at construction, so equals and hashCode work before the row is persisted.
     */
    @Id
    var uuid: Uuid = Uuid.random()

    /**
     * Optimistic-lock counter bumped by the ORM on each update; saving a stale copy fails instead
     * of overwriting.
     */
    @Version
    var version: Long = 0L

    /**
     * Lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    @ManyToOne
    @NotNull
    @JoinColumn(name = "trade_id")
    lateinit var trade: TradeDB

    @ManyToOne
    @JoinColumn(name = "account_id")
    var account: AccountDB? = null

    @NotNull
    lateinit var symbol: String
    var currency: String = ""
    @NotNull
    lateinit var multiplier: XBigNum
    @NotNull
    lateinit var quantity: XBigNum

    @ManyToOne
    @JoinColumn(name = "entry_execution_id")
    var entryExecution: ExecutionDB? = null

    @NotNull
    @Column(name = "entry_timestamp")
    lateinit var entryTimestamp: Instant

    @NotNull
    @Column(name = "entry_day")
    lateinit var entryDay: LocalDate

    @Column(name = "entry_price")
    var entryPrice: XBigNum? = null

    @ManyToOne
    @JoinColumn(name = "exit_execution_id")
    var exitExecution: ExecutionDB? = null

    @Column(name = "exit_timestamp")
    var exitTimestamp: Instant? = null

    @Column(name = "exit_day")
    var exitDay: LocalDate? = null

    @Column(name = "exit_price")
    var exitPrice: XBigNum? = null

    var pnl: XBigNum? = null

    /**
     * Defaults to zero, while the exit-side commission stays nullable.
     */
    @Column(name = "commission_entry")
    var commissionEntry: XBigNum = XBigNum.ZERO

    @Column(name = "commission_entry_currency")
    var commissionEntryCurrency: String? = null

    @Column(name = "commission_exit")
    var commissionExit: XBigNum? = null

    @Column(name = "commission_exit_currency")
    var commissionExitCurrency: String? = null

    @Column(name = "settlement_entry")
    var settlementEntry: XBigNum? = null

    @Column(name = "settlement_exit")
    var settlementExit: XBigNum? = null

    // --- Currency conversion fields ---

    @Column(name = "system_currency")
    var systemCurrency: String = ""

    @Column(name = "fx_pnl")
    var fxPnl: XBigNum? = null

    @Column(name = "fx_commission_entry")
    var fxCommissionEntry: XBigNum? = null

    @Column(name = "fx_commission_exit")
    var fxCommissionExit: XBigNum? = null

    @Column(name = "fx_settlement_entry")
    var fxSettlementEntry: XBigNum? = null

    @Column(name = "fx_settlement_exit")
    var fxSettlementExit: XBigNum? = null

    /**
     * Only exitTimestamp decides this; a lot with an exit price or execution but no exit timestamp
     * still reads as open.
     */
    val isOpen: Boolean get() = exitTimestamp == null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Runtime classes must match, so a subclass instance never equals this one even with the
        // same uuid.
        if (javaClass != other?.javaClass) return false
        other as PnlLotDB
        return uuid == other.uuid
    }

    /**
     * Changing uuid while the lot sits in a hash set or map key makes it unfindable.
     */
    override fun hashCode(): Int = uuid.hashCode()

    /**
     * Reads lateinit symbol and quantity, so it throws if either is still unset.
     */
    override fun toString(): String =
        "PnlLot($symbol qty=$quantity entry=$entryPrice@$entryDay exit=$exitPrice@$exitDay pnl=$pnl)"
}
