/*
 * Three nullable fields: parent broker id, OCA group, overfill protection.
 */
package com.weldenor.trading.common.contract

data class OrderTreeContext(
    val parentBrokerId: String?,
    val ocaGroup: String?,
    val withOverfillProtection: Boolean?,
)
