/*
 * Serializable email and password pair, encodable by kotlinx.serialization as one object.
 */
package com.weldenor.trading.optionstrat.http

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(val email: String, val password: String)
