/*
 * Adapts an untyped source flow into a cold Flow of XBigNum: every collect subscribes to the
 * source and passes each value through a TitanEgsMaxCapitalCollector.
 */
package com.weldenor.trading.lot.business.license

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream value through [TitanEgsMaxCapitalCollector].
 */
internal class TitanEgsMaxCapitalFlow(private val source: Flow<Any?>) : Flow<XBigNum> {
    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        // A new wrapper is built per collect call, so separate collections never share one
        // collector instance.
        source.collect(TitanEgsMaxCapitalCollector(collector))
    }
}
