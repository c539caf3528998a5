package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.AccountRef

/**
 * Die Konten, die eine Remote-Strategie anbieten kann: je verbundenem Desk sein Konto, mit dem
 * gespeicherten Anzeigenamen (sonst die Kontonummer), nach Namen sortiert.
 */
internal fun accountRefs(): List<AccountRef> =
    ConnectionManager.desks.value.keys
        .map { AccountRef(AccountId(it.value), AccountManager.displayName(it.value)) }
        .sortedBy { it.label }
