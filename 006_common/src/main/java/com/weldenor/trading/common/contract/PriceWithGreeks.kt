/*
 * Serializes a possibly null PriceWithGreeks, writing the literal "null" cell when absent.
 */
package com.weldenor.trading.common.contract

fun PriceWithGreeks?.toCsvNullable(): String {
    if (this == null) {
        return "null"
    }
    return this.toCsv()
}
