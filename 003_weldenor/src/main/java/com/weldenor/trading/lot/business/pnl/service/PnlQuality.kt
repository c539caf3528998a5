package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.contract.PriceSource

/**
 * Data-quality signals accumulated while a result is computed. Combining two qualities sums the counts,
 * OR-s the [stale] flag and unions the [priceSources].
 */
data class PnlQuality(
    /** Open lots without a usable FX rate. */
    val lotsWithoutFx: Int = 0,
    /** Open lots without a usable price. */
    val lotsWithoutPrice: Int = 0,
    /** Positions without a usable price. */
    val positionsWithoutPrice: Int = 0,
    /** Which price sources contributed. */
    val priceSources: Set<PriceSource> = emptySet(),
    /** Occurrences where no prior close was available. */
    val missingPriorClose: Int = 0,
    /** Days valued with a carried-forward value. */
    val carriedForwardDays: Int = 0,
    /** Any part of the computation ran on stale data. */
    val stale: Boolean = false,
) {
    /**
     * Sums counts, so adding the same quality twice double-counts; only priceSources dedupes, as a
     * set union. Example: 2 lots without FX plus 3 gives 5, and stale stays true if either side is
     * stale.
     */
    operator fun plus(other: PnlQuality) = PnlQuality(
        lotsWithoutFx = lotsWithoutFx + other.lotsWithoutFx,
        lotsWithoutPrice = lotsWithoutPrice + other.lotsWithoutPrice,
        positionsWithoutPrice = positionsWithoutPrice + other.positionsWithoutPrice,
        priceSources = priceSources + other.priceSources,
        missingPriorClose = missingPriorClose + other.missingPriorClose,
        carriedForwardDays = carriedForwardDays + other.carriedForwardDays,
        stale = stale || other.stale,
    )

    /**
     * The identity for plus, so folding a list of qualities can start from EMPTY; an empty list
     * yields all zeros, no sources and not stale.
     */
    companion object { val EMPTY = PnlQuality() }
}
