/*
 * Serializable holder for an integer tab, an integer sort code and a time-zone string.
 */
package com.weldenor.trading.optionstrat.http

import kotlinx.serialization.Serializable

@Serializable
class ExportConfiguration (
    val tab: Int,
    val sortCode: Int,
    val timeZone: String
)
