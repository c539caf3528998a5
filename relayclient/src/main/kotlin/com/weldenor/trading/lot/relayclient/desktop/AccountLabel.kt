package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.AccountId

/** Bereinigtes Anzeige-Label einer Konto-Id (siehe [com.weldenor.trading.lot.relay.protocol.sanitizeLabel]). */
internal fun sanitizeLabel(accountId: AccountId): String =
    com.weldenor.trading.lot.relay.protocol.sanitizeLabel(accountId.value)
