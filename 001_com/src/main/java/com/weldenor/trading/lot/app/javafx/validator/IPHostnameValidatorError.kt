/*
 * Marker error for text that does not resolve as an IP address or hostname.
 */
package com.weldenor.trading.lot.app.javafx.validator

import com.weldenor.trading.lot.app.javafx.dsl.ValidationError

class IPHostnameValidatorError : ValidationError
