/*
 * Orders accounts by name; compareValues puts a null name before all others.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB

internal class AccountNameComparator : Comparator<AccountDB> {
    override fun compare(a: AccountDB, b: AccountDB): Int = compareValues(a.name, b.name)
}
