/*
 * Converts option rights to and from the single-letter codes the TWS API uses. Reading accepts
 * both the letter and the full word.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.IMPOSSIBLE
import com.weldenor.trading.common.contract.Right

fun Right.toTwsApi(): String =
    when (this) {
        Right.PUT -> "P"
        Right.CALL -> "C"
    }

/**
 * A null input yields null. Any unknown non-null string is passed to IMPOSSIBLE.
 */
fun Right.Companion.fromTwsApi(right: String?): Right? = right?.toRight()

private fun String?.toRight(): Right =
    when (this) {
        "P", "PUT" -> Right.PUT
        "C", "CALL" -> Right.CALL
        else -> IMPOSSIBLE("Unbekanntes Ausübungsrecht $this.")
    }
