/*
 * Gives connection keys their own type, so an AccountRef can't be passed instead.
 */
package com.weldenor.trading.common.desk

@JvmInline
value class ConnectionRef constructor(public val key: String)
