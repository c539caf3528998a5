/*
 * Reads every account row through its query bean, unfiltered and unsorted.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB

internal fun loadAccounts(): List<AccountDB> = QAccountDB().findList()
