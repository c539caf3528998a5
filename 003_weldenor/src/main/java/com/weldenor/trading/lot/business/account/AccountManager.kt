/*
 * Keeps a live per-account view of net liquidation and daily, unrealized and realized P&L, each
 * held as an AccountFigure with both the reported amount and its system-currency conversion, plus
 * a map of stored account infos loaded from the database. Three coroutines on the object's IO
 * scope feed this state: one folds account events into the figures or imports and reloads
 * accounts, one reconverts every figure after conversion-rate changes, and one after the system
 * currency changes. Stored account infos supply the currency when an event has none or reports
 * BASE. close() cancels the scope, which stops all three collectors.
 */
package com.weldenor.trading.lot.business.account

import com.weldenor.common.entity.findOneOrNull
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.business.conversion.toSystemCurrency
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.event.AccountBaseCurrenciesEvent
import com.weldenor.trading.lot.business.event.AccountCreatedEvent
import com.weldenor.trading.lot.business.event.AccountDeletedEvent
import com.weldenor.trading.lot.business.event.AccountPnlEvent
import com.weldenor.trading.lot.business.event.AccountUpdatedEvent
import com.weldenor.trading.lot.business.event.AccountValueRow
import com.weldenor.trading.lot.business.event.AccountValueUpdateEvent
import com.weldenor.trading.lot.business.event.AccountValuesEvent
import com.weldenor.trading.lot.business.event.ConversionRateCreatedEvent
import com.weldenor.trading.lot.business.event.ConversionRateUpdatedEvent
import com.weldenor.trading.lot.business.event.TwsConnectionEvent
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventCollector
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import io.ebean.DB
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import mu.KLogger
import mu.KotlinLogging

/**
 * Haelt pro Konto live die aktuellen Kontowerte (Net Liquidation, Daily/Unrealized/Realized P&L)
 * sowie die gespeicherten Konto-Infos. Die Geldwerte werden vom Original in die Systemwaehrung
 * umgerechnet ([AccountFigure]).
 */
object AccountManager : AppCloseable, CoroutineScope by CoroutineScope(
    Dispatchers.IO + catchWithLogging()
), EnhancedTransactional {

    private val logger: KLogger = KotlinLogging.logger { }

    /**
     * Two separate profile locations, so Ebean profiling reports the per-account lookups during
     * import apart from the full account loads.
     */
    private val importProfileLocation = ProfileLocation.create()
    private val loadProfileLocation = ProfileLocation.create()

    /**
     * Replaced wholesale with an empty state when the TWS connection reports disconnected, so
     * stale figures are not shown after a disconnect.
     */
    private val mutableState: MutableStateFlow<AccountFiguresState> =
        MutableStateFlow(AccountFiguresState())
    public val state: StateFlow<AccountFiguresState> = mutableState

    /**
     * Filled by a database query while the object initializes, and declared above the init block,
     * so the map exists before any collector starts reading it.
     */
    private val mutableAccounts: MutableStateFlow<Map<String, AccountInfo>> =
        MutableStateFlow(loadAccounts())
    public val accounts: StateFlow<Map<String, AccountInfo>> = mutableAccounts

    /**
     * Falls back to the raw account number when that number is not in the loaded map.
     */
    public fun displayName(accountNbr: String): String =
        mutableAccounts.value[accountNbr]?.name ?: accountNbr

    init {
        AppLifecycle.register(this)

        launch {
            // One collector handles all account-related events in arrival order, so a snapshot, a
            // single value update and an account reload never interleave inside this loop.
            EventManager.events.expandCombinedEvents().collect { event ->
                when (event) {
                    is AccountPnlEvent -> mutableState.update { state ->
                        val currency = resolveBaseCurrency(event.accountId)
                        // Daily P&L is always replaced, while unrealized and realized P&L are
                        // replaced only when the event carries them; a null keeps the previous
                        // figure. The currency comes from the stored base currency and is null for
                        // an account not yet loaded.
                        state.copy(
                            dailyPnlByAccount = state.dailyPnlByAccount
                                + (event.accountId to figure(Money(event.dailyPnl, currency))),
                            unrealizedPnlByAccount = event.unrealizedPnl?.let {
                                state.unrealizedPnlByAccount + (event.accountId to figure(Money(it, currency)))
                            } ?: state.unrealizedPnlByAccount,
                            realizedPnlByAccount = event.realizedPnl?.let {
                                state.realizedPnlByAccount + (event.accountId to figure(Money(it, currency)))
                            } ?: state.realizedPnlByAccount,
                        )
                    }

                    is AccountValuesEvent -> {
                        // The summary lists only BASE rows of the per-currency NLV key, for
                        // example "U1=1000.5", and is built only when info logging is enabled.
                        logger.info {
                            val snapshotNlv = event.rows
                                .filter {
                                    it.key == NET_LIQUIDATION_BY_CURRENCY_KEY &&
                                        it.currency.equals("BASE", ignoreCase = true)
                                }.joinToString { "${it.accountId}=${it.value}" }
                            "Account-Snapshot: ${event.rows.size} Zeilen f\u00fcr Konten " +
                                "${event.rows.mapNotNull { it.accountId }.distinct().sorted()} " +
                                "(NLV: $snapshotNlv)"
                        }
                        logger.debug {
                            "Snapshot-Keys: ${event.rows.map { it.key }.distinct().sorted()}"
                        }
                        // All rows are folded into a single update, so observers see one state
                        // change per snapshot instead of one per row. Rows with other keys leave
                        // the state as it was.
                        mutableState.update { state ->
                            event.rows.fold(state) { acc, row -> applyRow(acc, row) }
                        }
                    }

                    is AccountBaseCurrenciesEvent -> {
                        // importAccounts reports its created and updated events to the collector
                        // that collectEvents supplies.
                        collectEvents { importAccounts(this, event.baseCurrencyByAccount) }
                    }

                    is AccountValueUpdateEvent -> mutableState.update { applyRow(it, event.row) }

                    is TwsConnectionEvent ->
                        if (!event.connected) mutableState.value = AccountFiguresState()

                    is AccountCreatedEvent, is AccountUpdatedEvent, is AccountDeletedEvent ->
                        mutableAccounts.value = loadAccounts()

                    else -> Unit
                }
            }
        }

        // notwendige Referenzdaten geaendert -> gespeicherte Beträge neu mit neuem Kurs umrechnen
        launch {
            // conflate keeps only the latest rate event while delay and reconvert are running, so
            // a burst of ten rate events causes at most two reconversions: one for the first event
            // and one for the newest buffered event.
            EventManager.events.expandCombinedEvents()
                .filter {
                    it is ConversionRateCreatedEvent || it is ConversionRateUpdatedEvent
                }
                .conflate()
                .collect {
                    delay(200)
                    reconvert()
                }
        }

        // Systemwaehrung in der Vorkonfiguration geaendert -> alle Beträge neu umrechnen
        launch {
            // drop(1) skips the currency that the StateFlow replays on subscription, so
            // reconversion runs only on a real change. distinctUntilChanged ignores configuration
            // updates that leave the currency the same.
            PreConfiguration.state
                .map { it.systemCurrency }
                .distinctUntilChanged()
                .drop(1)
                .collect { reconvert() }
        }
    }

    /** Rechnet ein Original-Money in die Systemwaehrung um. */
    private fun figure(original: Money): AccountFigure =
        AccountFigure(original = original, system = original.toSystemCurrency())

    /**
     * Every reported account is saved and remembered, even when nothing changed. An existing
     * account keeps its stored base currency, and only its demo flag is brought in line with the
     * number prefix.
     */
    private fun importAccounts(
        collector: EventCollector,
        baseCurrencyByAccount: Map<String, String>
    ) {
        baseCurrencyByAccount.forEach { (accountId, currency) ->
            val account = QAccountDB()
                .setProfileLocation(importProfileLocation)
                .accountNbr.eq(accountId)
                .findOneOrNull() ?: run {
                // A new account gets its demo flag here, so the mismatch check below does not also
                // fire an update event for it.
                val account = AccountDB()
                account.name = "IB  $accountId"
                account.setAccountNbr(accountId)
                account.baseCurrency = currency
                account.setDemo(isDemoAccount(accountId))
                collector.event(AccountCreatedEvent(account))
                account
            }
            // The flag is compared with the value derived from the prefix; an update event naming
            // the "demo" property is emitted only when the two differ.
            if (account.getDemo() != isDemoAccount(accountId)) {
                account.setDemo(isDemoAccount(accountId))
                collector.event(AccountUpdatedEvent(account, arrayOf("demo")))
            }
            DB.save(account)
            // Runs after the save, so the in-memory map matches the stored row and later events
            // for this account resolve its base currency.
            remember(account)
        }
    }

    /**
     * Rows without an account number are excluded. If two rows share a number, associateBy keeps
     * the last one.
     */
    private fun loadAccounts(): Map<String, AccountInfo> = QAccountDB()
        .setProfileLocation(loadProfileLocation)
        .accountNbr.isNotNull()
        .findList()
        .mapNotNull { it.toInfo() }
        .associateBy { it.accountNbr }

    /**
     * Returns null when the entity has no account number, so such entities reach neither map.
     */
    private fun AccountDB.toInfo(): AccountInfo? = getAccountNbr()?.let {
        AccountInfo(
            accountNbr = it,
            name = getName(),
            baseCurrency = getBaseCurrency()
        )
    }

    /**
     * Adds or replaces a single entry instead of reloading the whole table.
     */
    private fun remember(account: AccountDB) {
        account.toInfo()?.let { accountInfo ->
            mutableAccounts.update { it + (accountInfo.accountNbr to accountInfo) }
        }
    }

    /** Demo-Konten erkennt man am Praefix "D". */
    private fun isDemoAccount(accountId: String): Boolean = accountId.startsWith(
        prefix = "D"
    )

    /**
     * Rows without an account id are ignored. For example, a per-currency NLV row in "USD" returns
     * the state unchanged, while the same key in "base" is applied like plain NetLiquidation.
     * Whichever of the two arrives later wins.
     */
    private fun applyRow(state: AccountFiguresState, row: AccountValueRow): AccountFiguresState {
        val accountId = row.accountId ?: return state
        return when (row.key) {
            NET_LIQUIDATION_KEY -> applyNetLiquidation(state, accountId, row)

            // inkl. BASE-Summe fuer Konten, die den per-Waehrungs-Key verwenden
            NET_LIQUIDATION_BY_CURRENCY_KEY ->
                if (row.currency.equals("BASE", ignoreCase = true)) {
                    applyNetLiquidation(state, accountId, row)
                } else {
                    state
                }

            else -> state
        }
    }

    private fun applyNetLiquidation(
        state: AccountFiguresState,
        accountId: String,
        row: AccountValueRow
    ): AccountFiguresState {
        // A null or unparseable value leaves the state unchanged; runCatching swallows the parse
        // exception.
        val value = runCatching { row.value?.toXBigNum() }.getOrNull() ?: return state
        // A BASE currency, in any letter case, or a null currency is replaced by the account's
        // stored base currency. For example, a BASE row for an account stored with EUR becomes
        // Money(value, "EUR").
        val currency = row.currency?.takeUnless { it.equals("BASE", ignoreCase = true) }
            ?: resolveBaseCurrency(accountId)
        val figure = figure(Money(value, currency))
        logger.debug {
            "NLV $accountId: ${row.key}=${row.value} ${row.currency} \u2192 system=${figure.system?.value} ${figure.system?.currency}"
        }
        return state.copy(
            netLiquidationByAccount = state.netLiquidationByAccount + (accountId to figure)
        )
    }

    /**
     * Every figure is rebuilt from its unchanged original amount using the current rates, so
     * repeated reconversions never convert an already converted value.
     */
    private fun reconvert() {
        mutableState.update { state ->
            AccountFiguresState(
                dailyPnlByAccount = state.dailyPnlByAccount.mapValues { figure(it.value.original) },
                unrealizedPnlByAccount = state.unrealizedPnlByAccount.mapValues {
                    figure(
                        it.value.original
                    )
                },
                realizedPnlByAccount = state.realizedPnlByAccount.mapValues {
                    figure(
                        it.value.original
                    )
                },
                netLiquidationByAccount = state.netLiquidationByAccount.mapValues {
                    figure(
                        it.value.original
                    )
                },
            )
        }
    }

    /**
     * Null when the account is not in the loaded map or has no base currency.
     */
    private fun resolveBaseCurrency(accountId: String): String? =
        mutableAccounts.value[accountId]?.baseCurrency

    /**
     * Cancelling the scope's job ends all three collectors started in init.
     */
    override fun close() {
        this.cancel()
    }

    /**
     * Row keys are matched by exact, case-sensitive equality in applyRow.
     */
    private const val NET_LIQUIDATION_KEY = "NetLiquidation"
    private const val NET_LIQUIDATION_BY_CURRENCY_KEY = "NetLiquidationByCurrency"

}
