/*
 * Serializable configuration type that declares no properties, so its instances carry no data.
 */
package com.weldenor.trading.optionstrat.http

import kotlinx.serialization.Serializable

@Serializable
class OptionStratConfiguration(
)
