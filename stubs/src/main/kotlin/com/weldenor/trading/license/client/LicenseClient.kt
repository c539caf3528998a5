// Stand-in for the licence server client (com.weldenor.trading.license.client.LicenseClient), outside code
// that cannot be had. It ALWAYS REFUSES: every request fails with LicenseRequestException, as the real
// client does when the licence server refuses the key. No key is accepted and nothing is unlocked.
package com.weldenor.trading.license.client

/**
 * Client of the licence server. Only the members the program calls.
 */
object LicenseClient {

    /**
     * The subscriptions of [licenseKey]. The stand-in has no server, so the key is always refused
     * (the element type is the program's `Subscription`; an empty, never-returned list fits it).
     */
    suspend fun listSubscriptions(licenseKey: String): List<Nothing> = refuse()

    /**
     * Reports that [licenseKey] accepted the licence agreement [agreementVersion]; the server's
     * answer. The stand-in always refuses.
     */
    suspend fun acceptLicenseAgreement(licenseKey: String?, agreementVersion: Int): Boolean = refuse()

    private fun refuse(): Nothing =
        throw LicenseRequestException("License server refused the license key", isAuthError = true)
}
