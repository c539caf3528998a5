/*
 * Flow collector that writes each received quote into a shared state flow.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.BidAsk
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Mini-Collector: schreibt die zuletzt empfangene Quote in `latest`.
 */
internal class LatestBidAskCollector(private val latest: MutableStateFlow<BidAsk>) :
    FlowCollector<BidAsk> {
    override suspend fun emit(value: BidAsk) {
        // Overwrites rather than queues, so readers see only the newest quote, and an equal
        // consecutive value emits nothing.
        latest.value = value
    }
}
