package com.weldenor.trading.common.desk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Publishes the set of usable trading desks. Built from two inputs only — the desired accounts,
 * and the sessions' state. It re-derives the result whenever either changes, so it adapts to
 * whatever is currently visible each time, rather than remaining with what was there
 * at the moment of building. A session attaching or terminating automatically prunes or expands
 * the desks, where possible.
 */
class Workbench(
    private val accounts: Flow<List<AccountSpec>>,
    private val sessions: Flow<Map<ConnectionRef, ISession>>,
) {
    /**
     * All usable desks. Rebuilt whenever the account list or the sessions change, or any
     * involved session changes phase; equal consecutive results are not re-emitted.
     */
    val desks: Flow<Map<AccountRef, Desk>> = combine(accounts, sessions) { specs, sess ->
        specs to sess
    }.transformLatest { (specs, sess) ->
        // Sessions referenced by any account, for trading or for quotes
        val refs = specs.flatMap { spec -> listOfNotNull(spec.tradingVia, spec.quotesVia) }.distinct()
        // Refs with no live session are dropped here, so an account whose session is absent simply
        // yields no desk until that session appears.
        val watched = refs.mapNotNull { ref -> sess[ref] }
        // With no watched session, combine over an empty list would never emit, so an empty map is
        // emitted directly instead.
        if (watched.isEmpty()) emit(emptyMap<AccountRef, Desk>())
        else combine(watched.map { session -> session.phase }) {
            // The phase values are ignored; each phase change only triggers a rebuild, and build
            // reads every phase afresh.
            build(specs, sess)
        }.collect { emit(it) }
    }.distinctUntilChanged()

    /**
     * Emits null while the account has no desk.
     */
    fun deskFor(account: AccountRef): Flow<Desk?> = desks.map { it[account] }.distinctUntilChanged()

    /** Desks for all [specs] whose quote source is up (traded-only accounts excluded). */
    internal fun build(specs: List<AccountSpec>, sess: Map<ConnectionRef, ISession>): Map<AccountRef, Desk> =
        specs.mapNotNull { spec -> desk(spec, sess)?.let { spec.ref to it } }.toMap()

    private fun desk(spec: AccountSpec, sess: Map<ConnectionRef, ISession>): Desk? {
        val quotesVia = spec.quotesVia ?: return null
        // A quote session must be serving and expose prices, or the account gets no desk.
        val quotes = sess[quotesVia]?.takeIf { it.phase.value.isServing } ?: return null
        val prices = quotes.prices ?: return null
        val tradingSession = spec.tradingVia?.let { ref -> sess[ref]?.takeIf { it.phase.value.isServing } }
        // A trading ref that is set but not serving withholds the whole desk rather than falling
        // back to a quotes-only desk.
        if (spec.tradingVia != null && tradingSession == null) return null  // specified but not serving → no desk yet
        return Desk(
            ref = spec.ref,
            accountNumber = spec.accountNumber,
            prices = prices,
            contracts = tradingSession?.catalog ?: quotes.catalog,
            orders = tradingSession?.orders,                    // null when not trading it
            portfolios = tradingSession?.portfolio              // null when not trading it
        )
    }
}
