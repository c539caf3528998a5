package com.weldenor.trading.lot.business.strategy

/**
 * Settings for the SPX iron condor strategy.
 */
data class SpxIronCondorSettings(
    /** Number of contracts; defaults to 1. */
    val contracts: Int = 1,
    /**
     * Manual-release flag. Defaults to false.
     */
    val manualRelease: Boolean = false,
)
