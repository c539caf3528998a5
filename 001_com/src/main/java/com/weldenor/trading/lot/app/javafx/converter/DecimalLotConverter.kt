/*
 * Converts between text and XBigNum for lot fields: input is normalized first, and a failed parse
 * is handed to invalidNumber.
 */
package com.weldenor.trading.lot.app.javafx.converter

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.invalidNumber
import com.weldenor.trading.lot.app.javafx.component.normalizeDecimal

class DecimalLotConverter : LotConverter<XBigNum> {
    override fun fromString(text: String): XBigNum {
        val normalized = normalizeDecimal(text)
        return try {
            XBigNum(normalized)
        } catch (e: Exception) {
            invalidNumber()
        }
    }

    override fun toString(value: XBigNum): String = value.toMinScale().toString()
}
