package com.weldenor.trading.lot.business.entity

import io.ebean.annotation.NotNull
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version
import kotlin.uuid.Uuid

/**
 * A trade following a strategy: its parts, steps, executions and orders, its lifecycle state and
 * an optional reference (e.g. "smartentry") that identifies the trade for its strategy.
 * A plain entity like StrategyDB and PnlLotDB beside it: the build enhances it, so that callers'
 * property writes (`trade.state = ...`) go through Ebean's interception and are saved.
 */
@Entity
@Table(name = "trade")
class TradeDB {
    /** Assigned at construction, so equals and hashCode work before the first save. */
    @Id
    var uuid: Uuid = Uuid.random()

    @Version
    var version: Long = 0

    @NotNull
    lateinit var name: String

    var description: String? = null

    var ref: String? = null

    @ManyToOne
    @JoinColumn(name = "strategy_id")
    var strategy: StrategyDB? = null

    @Enumerated(EnumType.STRING)
    var state: TradeState = TradeState.PLANNED

    @Column(name = "auto_clean")
    var autoClean: Boolean = false

    @OneToMany(mappedBy = "trade")
    var parts: MutableList<PartDB> = mutableListOf()

    @OneToMany(mappedBy = "trade")
    var steps: MutableList<StepDB> = mutableListOf()

    @OneToMany(mappedBy = "trade")
    var executions: MutableList<ExecutionDB> = mutableListOf()

    @OneToMany(mappedBy = "trade")
    var orders: MutableList<OrderDB> = mutableListOf()

    @OneToOne(mappedBy = "trade")
    var genericContainer: GenericContainerDB? = null

    /** Identity is the uuid alone, with an exact class match. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as TradeDB
        return uuid == other.uuid
    }

    override fun hashCode(): Int = uuid.hashCode()
}
