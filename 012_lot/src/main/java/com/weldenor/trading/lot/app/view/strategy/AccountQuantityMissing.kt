/*
 * Reports true when either the account or the quantity is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey

internal val isAccountQuantityMissing: suspend (AccountKey?, Int?) -> Boolean = { account, quantity ->
    account == null || quantity == null
}
