/*
 * Groups option contracts with their order strings for a preview.
 */
package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.common.contract.Option

data class OrderPreview(
    val contracts: List<Option>,
    val orders: List<String>,
    val quantity: Int? = null,
    val contractChanged: Boolean = false
) {
    /**
     * Joins the contract symbols with " / ", so two contracts give "A / B"; no contracts give an
     * empty string.
     */
    val symbol: String get() = contracts.joinToString(" / ") { it.symbol }
}
