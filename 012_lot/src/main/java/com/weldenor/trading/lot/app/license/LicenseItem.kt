/*
 * Serializable record for one dependency's notice; name and version are required, other fields
 * default to null.
 */
package com.weldenor.trading.lot.app.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseItem(
    val moduleName: String,
    val moduleVersion: String,
    val moduleUrl: String? = null,
    val moduleLicense: String? = null,
    val moduleLicenseUrl: String? = null,
)
