package com.weldenor.trading.common.desk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the sessions by [ConnectionKey] and derives from them and the desired accounts what can be used:
 * one [Market] per session that offers prices and contracts, one [Account] and one [Desk] per configured
 * account. Everything is rebuilt when a session is registered or removed, changes phase, or the account
 * list changes. [accountsOf] turns the registered sessions into the desired accounts.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class Connections(
    private val scope: CoroutineScope,
    accountsOf: (Flow<Map<ConnectionKey, ISession>>) -> Flow<List<AccountConfig>>,
) : AutoCloseable {

    /**
     * Source of every derived flow below. Changes go through update so concurrent register and
     * unregister calls do not lose each other's change.
     */
    private val registered = MutableStateFlow<Map<ConnectionKey, ISession>>(emptyMap())

    /** The registered sessions. */
    val sessions: StateFlow<Map<ConnectionKey, ISession>> = registered.asStateFlow()

    /** The sessions again on every phase change of any of them, so that derived values are rebuilt. */
    private val live: Flow<Map<ConnectionKey, ISession>> = registered.flatMapLatest { all ->
        if (all.isEmpty()) flowOf(all) else combine(all.values.map { it.phase }) { all }
    }

    /** The desired accounts. */
    val configs: StateFlow<List<AccountConfig>> =
        accountsOf(registered).distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** One market per session that offers prices and a catalog; healthy while the session is serving. */
    val markets: StateFlow<Map<ConnectionKey, Market>> = live.map { all ->
        all.mapNotNull { (key, session) -> marketOf(key, session)?.let { key to it } }.toMap()
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** The configured accounts with the portfolio and orders of their trading session while it serves. */
    val accounts: StateFlow<Map<AccountKey, Account>> = combine(configs, live) { configs, all ->
        configs.associate { config ->
            val trading = serving(all, config.tradingVia)
            // Every configured account gets an entry whether or not it is serving. Portfolio and
            // orders stay null unless its trading session serves right now.
            config.key to Account(config, trading?.portfolio, trading?.orders)
        }
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * One desk per configured account whose quote connection has a market. It is healthy while that market
     * is and, for a trading account, while its trading session serves too.
     */
    val desks: StateFlow<Map<AccountKey, Desk>> = combine(configs, markets, live) { configs, markets, all ->
        configs.mapNotNull { config -> deskOf(config, markets, all)?.let { config.key to it } }.toMap()
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** The desks whose quotes come from [connection]. */
    fun desksAt(connection: ConnectionKey): Flow<List<Desk>> =
        desks.map { all -> all.values.filter { it.market.source == connection } }.distinctUntilChanged()

    /** Registers [session] under [key], replacing (not closing) one registered before. */
    fun register(key: ConnectionKey, session: ISession) {
        // The session replaced here is neither closed nor returned; unregister first to close it.
        registered.update { it + (key to session) }
    }

    /** Removes the session under [key] and closes it. */
    fun unregister(key: ConnectionKey) {
        var removed: ISession? = null
        // update may run this lambda more than once under contention. The last run matches the map
        // actually stored, so removed is the session really taken out.
        registered.update { removed = it[key]; it - key }
        // Closed only after the map no longer holds it, so no new lookup finds it while it closes.
        removed?.close()
    }

    /** Starts connecting the session under [key]; progress shows in its phase. */
    fun connect(key: ConnectionKey) {
        val session = registered.value[key] ?: return
        // Runs in scope so the caller does not wait; an unknown key is ignored.
        scope.launch { session.connect() }
    }

    /**
     * Like connect, this runs in scope and ignores an unknown key. Unlike unregister, the session
     * stays registered.
     */
    fun disconnect(key: ConnectionKey) {
        val session = registered.value[key] ?: return
        scope.launch { session.disconnect() }
    }

    /** Closes all sessions. */
    override fun close() {
        // Taken before the map is cleared, so each session is closed once here.
        val all = registered.value.values
        registered.value = emptyMap()
        // runCatching keeps one failing close from leaving the rest open.
        all.forEach { runCatching { it.close() } }
    }

    private fun marketOf(key: ConnectionKey, session: ISession): Market? {
        // A session without prices or a catalog gives no market at all, not an unhealthy one.
        val prices = session.prices ?: return null
        val catalog = session.catalog ?: return null
        // Health is the phase at this moment; live reruns this on every phase change.
        return Market(key, prices, catalog, session.phase.value.isServing)
    }

    /**
     * Null for no key, an unregistered key or a session that is not serving; callers treat all
     * three alike.
     */
    private fun serving(all: Map<ConnectionKey, ISession>, key: ConnectionKey?): ISession? =
        key?.let { all[it] }?.takeIf { it.phase.value.isServing }

    private fun deskOf(config: AccountConfig, markets: Map<ConnectionKey, Market>, all: Map<ConnectionKey, ISession>): Desk? {
        // No quote connection, or no market on it, means no desk, even with a serving trading
        // session.
        val market = config.quotesVia?.let { markets[it] } ?: return null
        val trading = serving(all, config.tradingVia)
        // A quotes-only account (tradingVia null) needs only a healthy market; a trading account
        // also needs its session serving.
        val healthy = market.healthy && (config.tradingVia == null || trading != null)
        // The serving trading session's catalog is preferred, and the market's is used while
        // trading is absent or down.
        return Desk(
            ref = config.key,
            accountNumber = config.number,
            market = market,
            catalog = trading?.catalog ?: market.catalog,
            orders = trading?.orders,
            portfolio = trading?.portfolio,
            healthy = healthy,
        )
    }
}
