package com.weldenor.trading.lot.app.view.helper

/**
 * An account number as the TWS reports it (for example "U1234567"); the key of
 * [com.weldenor.trading.lot.business.account.AccountManager.accounts].
 */
typealias AccountNumber = String
