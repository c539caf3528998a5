/*
 * Defines a suspend extension on TwsConnection that yields a flow of PriceWithGreeks.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.ib.tws.api.TwsConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The flow is empty, so collectors finish at once without receiving any element.
 */
internal val pricesWithGreeks: suspend TwsConnection.() -> Flow<PriceWithGreeks> = { emptyFlow() }
