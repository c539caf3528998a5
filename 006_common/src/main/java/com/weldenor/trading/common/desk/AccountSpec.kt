/*
 * Describes an account: its reference, optional number, and optional trading and quote
 * connections.
 */
package com.weldenor.trading.common.desk

data class AccountSpec constructor(public val ref: AccountRef, public val accountNumber: String?, public val tradingVia: ConnectionRef?, public val quotesVia: ConnectionRef?)
