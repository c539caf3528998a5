/*
 * Loads the bundled third-party notices JSON from the classpath and decodes it into the dependency
 * list.
 */
package com.weldenor.trading.lot.app.license

import java.net.URL

class LicenseViewer {
    fun readLicenses(): List<LicenseItem> {

        val resources: URL? =
            LicenseViewer::class.java.getResource("/com/weldenor/trading/lot/app/license/THIRD-PARTY-NOTICES.json")
        // Throws IllegalArgumentException when the resource is absent from the classpath.
        require(resources != null) { "Resources not found" }

        val decodedString = resources.readText(Charsets.UTF_8)

        val licenses = licenseSerializer.decodeFromString(Licenses.serializer(), decodedString)

        return licenses.dependencies
    }
}
