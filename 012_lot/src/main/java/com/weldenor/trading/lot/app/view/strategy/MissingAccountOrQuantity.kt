/*
 * Returns true when the account key, the quantity or both are null; otherwise false.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey

internal class MissingAccountOrQuantity {

    suspend operator fun invoke(accountKey: AccountKey?, quantity: Int?): Boolean {
        return accountKey == null || quantity == null
    }
}
