/*
 * Converts between field text and typed values: each shared converter trims input, decimal ones
 * also turn commas into points, and invalid text throws an exception whose message the caller can
 * show. Formatting back uses the value's own toString.
 */
package com.weldenor.trading.lot.app.javafx.component

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum

/**
 * Konvertiert zwischen String und einem typisierten Wert.
 */
interface LotConverter<T> {
    @Throws(Exception::class)
    fun fromString(text: String): T
    fun toString(value: T): String

    companion object {
        val STRING: LotConverter<String> = object : LotConverter<String> {
            override fun fromString(text: String) = text
            override fun toString(value: String) = value
        }

        val INT: LotConverter<Int> = object : LotConverter<Int> {
            // Surrounding whitespace is ignored, so " 42 " gives 42, while "4.2" throws the
            // integer error.
            override fun fromString(text: String): Int =
                text.trim().toIntOrNull() ?: invalidInteger()

            override fun toString(value: Int): String = value.toString()
        }

        val LONG: LotConverter<Long> = object : LotConverter<Long> {
            override fun fromString(text: String): Long =
                text.trim().toLongOrNull() ?: invalidInteger()

            override fun toString(value: Long): String = value.toString()
        }

        val DOUBLE: LotConverter<Double> = object : LotConverter<Double> {
            // "1,5" becomes "1.5" and parses to 1.5, while "1.000,5" throws the mixed-separator
            // error.
            override fun fromString(text: String): Double =
                normalizeDecimal(text).toDoubleOrNull() ?: invalidNumber()

            override fun toString(value: Double): String = value.toString()
        }

        val XBIGNUM: LotConverter<XBigNum> = object : LotConverter<XBigNum> {
            // Every failure, the mixed-separator error included, becomes the generic number error.
            override fun fromString(text: String): XBigNum = try {
                normalizeDecimal(text).toXBigNum()
            } catch (_: Exception) {
                invalidNumber()
            }

            override fun toString(value: XBigNum): String = value.toString()
        }
    }
}
