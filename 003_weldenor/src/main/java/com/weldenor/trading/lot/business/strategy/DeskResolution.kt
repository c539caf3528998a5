package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until [account]'s desk reports healthy, or [timeout] elapses — `null` means the desk
 * never became healthy within the timeout.
 */
internal suspend fun StateFlow<Map<AccountKey, Desk>>.awaitHealthyDesk(
    account: String,
    timeout: Duration = 30.seconds,
): Desk? = withTimeoutOrNull(timeout) {
    // The map is looked up again after the wait, so the returned desk is the one that passed the
    // health check.
    first { it[AccountKey(account)]?.healthy == true }
}?.get(AccountKey(account))

/** [awaitHealthyDesk] for callers that hold the account as [AccountKey]. */
internal suspend fun StateFlow<Map<AccountKey, Desk>>.awaitHealthyDesk(
    account: AccountKey,
    timeout: Duration = 30.seconds,
): Desk? = awaitHealthyDesk(account.value, timeout)
