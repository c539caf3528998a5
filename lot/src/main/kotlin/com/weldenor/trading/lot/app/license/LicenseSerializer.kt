package com.weldenor.trading.lot.app.license

import kotlinx.serialization.json.Json

/** Reads THIRD-PARTY-NOTICES.json; fields the notices carry beyond [LicenseItem] are skipped. */
internal val licenseSerializer = Json { ignoreUnknownKeys = true }
