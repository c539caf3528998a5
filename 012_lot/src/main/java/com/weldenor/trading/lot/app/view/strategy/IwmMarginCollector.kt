/*
 * Passes each IWMState's iwmMargin to the wrapped collector; a value that is not an IWMState fails
 * the cast with ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.FlowCollector

class IwmMarginCollector<T>(private val collector: FlowCollector<XBigNum>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as IWMState
        collector.emit(state.iwmMargin);
    }
}
