/*
 * Gives account keys their own type, distinct from plain strings.
 */
package com.weldenor.trading.common.desk

@JvmInline
value class AccountRef constructor(public val key: String)
