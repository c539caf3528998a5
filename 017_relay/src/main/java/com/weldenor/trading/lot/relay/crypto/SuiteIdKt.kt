@file:JvmName("SuiteIdKt")

package com.weldenor.trading.lot.relay.crypto

/**
 * Wählt die erste Suite aus [acceptedSuites], die auch angeboten wird und
 * `>= minSuite` (Enum-Ordnung) ist. Liefert null, wenn keine passt.
 */
public fun chooseSuite(
    acceptedSuites: List<SuiteId>,
    minSuite: SuiteId,
    offeredSuites: List<SuiteId>,
): SuiteId? =
    acceptedSuites.firstOrNull { it in offeredSuites && it.ordinal >= minSuite.ordinal }
