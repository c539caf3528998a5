package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * @param priorPeriodPositions A list of [PriorPeriodPosition]
 */
data class PriorPeriodPositions(
    val priorPeriodPositions: List<PriorPeriodPosition>,
)
