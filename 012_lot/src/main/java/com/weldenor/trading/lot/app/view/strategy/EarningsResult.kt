/*
 * Pairs one earnings entry with optional short and long option legs and observable JavaFX metrics.
 * The metrics start as NaN, and three boolean bindings recompute threshold checks whenever their
 * property changes. The expected move has no flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.earningswhispers.EarningsData
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleDoubleProperty

/**
 * Data class equality and hashing use only earnings, short and long, not the metric properties.
 */
data class EarningsResult(
    val earnings: EarningsData,
    var short: Option? = null,
    var long: Option? = null
) {
    /**
     * NaN means not yet set.
     */
    val iv30Rv30Property = SimpleDoubleProperty(Double.NaN)
    val tsSlope045Property = SimpleDoubleProperty(Double.NaN)
    val avgVolumeProperty = SimpleDoubleProperty(Double.NaN)
    val expectedMoveProperty = SimpleDoubleProperty(Double.NaN)

    // Each flag is false while the value is missing or NaN.
    val iv30Rv30OK = Bindings.createBooleanBinding(
        { iv30Rv30Property.value?.takeIf { !it.isNaN() }?.let { it >= 1.25 } ?: false },
        iv30Rv30Property
    )
    /**
     * Passes only at or below -0.00406, so -0.005 passes and -0.003 fails.
     */
    val tsSlope045OK = Bindings.createBooleanBinding(
        { tsSlope045Property.value?.takeIf { !it.isNaN() }?.let { it <= -0.00406 } ?: false },
        tsSlope045Property
    )
    /**
     * Needs at least 1,500,000, so 1,200,000 fails.
     */
    val avgVolumeOK = Bindings.createBooleanBinding(
        { avgVolumeProperty.value?.takeIf { !it.isNaN() }?.let { it >= 1_500_000.0 } ?: false },
        avgVolumeProperty
    )
}
