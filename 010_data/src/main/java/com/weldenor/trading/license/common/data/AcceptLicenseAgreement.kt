package com.weldenor.trading.license.common.data

import kotlinx.serialization.Serializable

/**
 * Absent agreementVersion decodes as 0; default Json settings omit it when encoding.
 */
@Serializable
data class AcceptLicenseAgreement(
    // optional, version of agreement to accept
    val agreementVersion: Int = 0
)
