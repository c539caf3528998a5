package com.weldenor.trading.lot.business.entity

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

/**
 * An order placed for a trade: its ident, its content as text and when it was created, filled,
 * canceled or found missing; account is the account number it was placed for.
 * A plain entity like StrategyDB and PnlLotDB beside it: the build enhances it, so that callers'
 * property writes (`order.filled = ...`) go through Ebean's interception and are saved.
 */
@Entity
@Table(name = "order")
class OrderDB {
    /** Assigned at construction, so equals and hashCode work before the first save. */
    @Id
    var uuid: Uuid = Uuid.random()

    @Version
    var version: Long = 0

    @NotNull
    lateinit var ident: String

    @NotNull
    lateinit var content: String

    var filled: Instant? = null

    var canceled: Instant? = null

    var created: Instant? = null

    @Column(name = "missing_since")
    var missingSince: Instant? = null

    @Column(length = 64)
    var account: String? = null

    @ManyToOne
    @JoinColumn(name = "trade_id")
    var trade: TradeDB? = null

    /** Identity is the uuid alone, with an exact class match. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as OrderDB
        return uuid == other.uuid
    }

    override fun hashCode(): Int = uuid.hashCode()
}
