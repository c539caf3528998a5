/*
 * Builds an ISIN from a nine-character CUSIP by putting the uppercased country code in front and
 * appending one Luhn check digit.
 */
package com.weldenor.trading.common.contract

object Isin {
    fun fromCusip(cusip: String, country: String = "US"): String {
        val nsin = cusip.uppercase()
        require(nsin.length == 9) { "CUSIP muss 9-stellig sein: $cusip" }
        val body = country.uppercase() + nsin

        // Ziffernliste für Luhn bauen
        val digits = mutableListOf<Int>()
        for (c in body) {
            val v = when (c) {
                in '0'..'9' -> c - '0'
                in 'A'..'Z' -> c - 'A' + 10
                else -> error("Ungültiges Zeichen in ISIN-Basis: $c")
            }
            // Letters become 10 to 35 and enter the sequence as two digits. For example, 'U' is
            // 30, which gives 3 and 0.
            if (v >= 10) {
                digits += v / 10
                digits += v % 10
            } else {
                digits += v
            }
        }

        var sum = 0
        for ((i, digit) in digits.asReversed().withIndex()) {
            val d = if (i % 2 == 0) digit * 2 else digit
            sum += if (d > 9) d - 9 else d
        }
        // The outer modulo turns a sum ending in 0 into check digit 0 rather than 10.
        val checkDigit = (10 - (sum % 10)) % 10
        return body + checkDigit.toString()
    }
}
