/*
 * Turns a TitanState flow into a flow of its account ids.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AccountIdFlow(private val flow: Flow<TitanState>) : Flow<String> by flow.map({ it.accountId })
