// Stand-in for com.weldenor.trading.license.client.LicenseRequestException of the licence server client,
// outside code that cannot be had (see LicenseClient: the stand-in always refuses).
package com.weldenor.trading.license.client

/**
 * A failed licence server request. [isAuthError] is true when the server refused the licence key.
 */
class LicenseRequestException(message: String, val isAuthError: Boolean) : Exception(message)
