/*
 * Groups transfer records with their lots; equality compares both lists.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class Transfers(
    val transfers: List<Transfer>,
    val transferLots: List<TransferLot>
)
