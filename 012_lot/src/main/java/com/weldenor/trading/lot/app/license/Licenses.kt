/*
 * Root shape of the notices JSON: a dependencies array of LicenseItem.
 */
package com.weldenor.trading.lot.app.license

import kotlinx.serialization.Serializable

@Serializable
data class Licenses(
    val dependencies: List<LicenseItem>,
)
