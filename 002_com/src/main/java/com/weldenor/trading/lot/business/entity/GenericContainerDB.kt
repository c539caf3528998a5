/*
 * JPA entity that holds a list of GenericValueDB rows and can be attached one-to-one to an owner:
 * an account, account execution, config, connection, cron job, exchange, exchange symbol, strategy
 * or symbol. Each secondary constructor sets one owner reference and writes this container into
 * that owner's genericContainer field, so both sides agree in memory before persisting. Identity
 * rests on an id drawn at construction, which equals and hashCode use.
 */
package com.weldenor.trading.lot.business.entity

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "generic_container")
class GenericContainerDB() {

    @Id
    var id: Long = Random.nextLong()

    @Version
    var version: Long = 0

    /**
     * Inverse side of the relation: the container field of GenericValueDB holds the foreign key,
     * so adding to this list alone does not store the link.
     */
    @OneToMany(mappedBy = "container")
    var values: MutableList<GenericValueDB> = mutableListOf()

    @OneToOne
    @JoinColumn(name = "account_id")
    var account: AccountDB? = null

    @OneToOne
    @JoinColumn(name = "account_execution_id")
    var accountExecution: AccountExecutionDB? = null

    @OneToOne
    @JoinColumn(name = "config_id")
    var config: ConfigDB? = null

    @OneToOne
    @JoinColumn(name = "connection_id")
    var connection: ConnectionDB? = null

    /**
     * Constructor with account reference; links both sides of the relation.
     */
    constructor(account: AccountDB): this() {
        this.account = account
        account.genericContainer = this
    }

    /**
     * Constructor with account execution reference; links both sides of the relation.
     */
    constructor(accountExecution: AccountExecutionDB): this() {
        this.accountExecution = accountExecution
        accountExecution.genericContainer = this
    }

    /**
     * Constructor with connection reference; links both sides of the relation.
     */
    constructor(connection: ConnectionDB): this() {
        this.connection = connection
        connection.genericContainer = this
    }

    @OneToOne
    @JoinColumn(name = "cron_job_id")
    var cronJob: CronJobDB? = null

    /**
     * Constructor with cronjob reference; links both sides of the relation.
     */
    constructor(cronJob: CronJobDB): this() {
        this.cronJob = cronJob
        cronJob.genericContainer = this
    }

    @OneToOne
    @JoinColumn(name = "exchange_id")
    var exchange: ExchangeDB? = null

    constructor(exchange: ExchangeDB): this() {
        this.exchange = exchange
        exchange.genericContainer = this
    }

    @OneToOne
    @JoinColumn(name = "exchange_symbol_id")
    var exchangeSymbol: ExchangeSymbolDB? = null

    constructor(rel: ExchangeSymbolDB): this() {
        this.exchangeSymbol = rel
        rel.genericContainer = this
    }

    @OneToOne
    @JoinColumn(name = "strategy_id")
    var strategy: StrategyDB? = null

    constructor(strategy: StrategyDB): this() {
        this.strategy = strategy
        strategy.genericContainer = this
    }

    @OneToOne
    @JoinColumn(name = "symbol_id")
    var symbol: SymbolDB? = null

    constructor(symbol: SymbolDB): this() {
        this.symbol = symbol
        symbol.genericContainer = this
    }

    /**
     * Requires the exact same runtime class, then compares only ids, so associations and values
     * play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as GenericContainerDB

        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
