package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.account.AccountFiguresState
import com.weldenor.trading.lot.business.account.AccountInfo

/** Broker-Zustand: Verbindungsstatus, Account-Kennzahlen und Accounts als ein Triple. */
internal fun brokerState(
    connected: Boolean,
    figures: AccountFiguresState,
    accounts: Map<String, AccountInfo>,
) = Triple(connected, figures, accounts)
