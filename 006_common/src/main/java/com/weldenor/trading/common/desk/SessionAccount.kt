/*
 * Describes one session account; nickname defaults to null and isPaper to false.
 */
package com.weldenor.trading.common.desk

data class SessionAccount (public val number: String, public val nickname: String? = null, public val isPaper: Boolean = false)
