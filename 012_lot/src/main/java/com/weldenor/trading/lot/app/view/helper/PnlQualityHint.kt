package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.business.pnl.service.PnlQuality

/**
 * Domain-typed carrier for [PnlQuality] flags displayed in the UI, with the
 * gating predicates derived from them.
 */
data class PnlQualityHint(
    val stale: Boolean = false,
    val positionsWithoutPrice: Int = 0,
    val lotsWithoutFx: Int = 0,
) {
    /** True when any of the per-source counters is non-zero — pricing is effectively incomplete. */
    val incomplete: Boolean
        get() = positionsWithoutPrice > 0 || lotsWithoutFx > 0

    /** True when *any* flag is set: stale **or** incomplete. */
    val any: Boolean
        get() = stale || incomplete

    /** The hint without the lots-without-fx component. */
    fun withoutFx(): PnlQualityHint = copy(lotsWithoutFx = 0)

    /** Only the staleness component. */
    fun staleOnly(): PnlQualityHint =
        PnlQualityHint(
            stale = stale,
        )

    /**
     * NONE equals a default-constructed hint, so incomplete and any are both false; staleOnly() on
     * a hint that is not stale, or withoutFx() on one with only a fx counter set, compares equal
     * to NONE because this is a data class.
     */
    companion object {
        /** No quality flags — every counter zero, stale false. */
        val NONE: PnlQualityHint = PnlQualityHint()

        /** Project a `PnlQuality` into the renderable hint. */
        fun of(quality: PnlQuality): PnlQualityHint =
            PnlQualityHint(
                stale = quality.stale,
                positionsWithoutPrice = quality.positionsWithoutPrice,
                lotsWithoutFx = quality.lotsWithoutFx,
            )
    }
}
