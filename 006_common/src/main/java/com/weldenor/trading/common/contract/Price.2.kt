/*
 * Renders a nullable Price as CSV, writing the text null when absent.
 */
package com.weldenor.trading.common.contract

fun Price?.toCsvNullable(): String = buildString {
    if (this@toCsvNullable == null) append("null") else append(this@toCsvNullable.toCsv())
}
