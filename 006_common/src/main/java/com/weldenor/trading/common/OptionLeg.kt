/*
 * Plain immutable holder for one option leg's values, with no checks or behavior.
 */
package com.weldenor.trading.common

import com.weldenor.trading.common.contract.Right
import kotlin.time.Instant

class OptionLeg(
    val strike: Double,
    val anzahl: Double,
    val multiplier: Double,
    val expiry: Instant,
    val kaufkurs: Double,
    val typ: Right,
    val vola: Double
)
