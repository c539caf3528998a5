package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.relayclient.form.Presets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Presents the accounts of the active market and resolves which one is in effect.
 *
 * A selection belongs to one connection: when the desks of a connection not yet
 * resolved arrive, the choice is re-resolved from the saved account against the
 * new desks. Until then the chosen account and the key list are withheld.
 */
class AccountChoice(
    scope: CoroutineScope,
    private val saved: suspend () -> String? = { null },
) {
    // All exposed flows are derived from this one source plus the choice; none of them is written
    // directly.
    private val available: StateFlow<Map<AccountKey, Desk>> = ConnectionManager.desksAtActiveMarket

    /** The account picked for the current connection, or null. */
    private val choice = MutableStateFlow<AccountKey?>(null)

    /** The connection [choice] was resolved against — null until the first resolution. */
    private val resolvedFor = MutableStateFlow<ConnectionKey?>(null)

    /**
     * The connection the presented accounts belong to, taken from the first
     * desk's market, or null when there are no desks.
     */
    private val session: StateFlow<ConnectionKey?> = available
        .map { desks -> desks.values.firstOrNull()?.market?.source }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * True once a connection has been resolved and it matches the connection
     * of the presented accounts (or no accounts are presented).
     */
    val ready: StateFlow<Boolean> = combine(session, resolvedFor) { s, r -> r != null && (s == null || s == r) }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** Presented accounts sorted by key — empty until [ready]. */
    val keys: StateFlow<List<AccountKey>> = combine(available, ready) { all, ok ->
        if (ok) all.keys.sortedBy { it.value } else emptyList()
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** The choice as it applies now — null until [ready]. */
    val chosen: StateFlow<AccountKey?> = combine(choice, ready) { key, ok -> if (ok) key else null }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** The desk of the chosen account, or null when there is none. */
    val value: StateFlow<Desk?> = combine(available, chosen) { all, key -> key?.let { all[it] } }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)

    // The empty filter keeps resolvedFor unchanged while no desks are present; ready stays true
    // then, because an absent session counts as a match.
    init {
        scope.launch {
            // Whenever non-empty desks arrive from a connection not yet resolved,
            // apply the saved account against the new desks and record that
            // connection as resolved.
            available.filter { it.isNotEmpty() }.collect { desks ->
                val current = desks.values.first().market.source
                // Skipping the already-resolved connection keeps a later select() from being
                // overwritten by the saved account whenever the desks of that same connection
                // change.
                if (resolvedFor.value == current) return@collect
                // The saved account is read again for each new connection, not once at start, so
                // each resolution uses the value current at that moment.
                val s = saved()
                // Presets.account receives the saved key and the new connection's keys, so the
                // choice is drawn against the desks that just arrived.
                choice.value = Presets.account(s?.let { AccountKey(it) }, desks.keys)
                // resolvedFor is set only after choice is written, so ready, and with it chosen
                // and keys, never turn true while choice still holds the previous connection's
                // account.
                resolvedFor.value = current
            }
        }
    }

    /** Choose the account to trade (null clears the choice). */
    fun select(key: AccountKey?) {
        // A key not among the present desks is kept, but value maps it to null.
        choice.value = key
    }
}
