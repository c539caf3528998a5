/*
 * Returns true when either the account key or the quantity is missing.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey

private class FourDTEViewKeyCheck() {
    suspend operator fun invoke(key: AccountKey?, quantity: Int?): Boolean {
        return key == null || quantity == null
    }
}
