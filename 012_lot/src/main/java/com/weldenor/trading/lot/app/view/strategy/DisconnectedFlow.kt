/*
 * Maps each TitanState to true when it is not connected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DisconnectedFlow(private val flow: Flow<TitanState>) : Flow<Boolean>
        by flow.map({ !it.connected })
