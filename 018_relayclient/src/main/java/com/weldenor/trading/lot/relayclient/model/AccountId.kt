/*
 * Wraps an account identifier string in its own type; serialization writes it as the plain inner
 * string.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable @JvmInline value class AccountId(val value: String)
