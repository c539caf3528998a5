/*
 * Builds the part of a trade described by one spreadsheet symbol, together with its quantity and
 * its entry, current and close prices. A symbol that starts with a dot is parsed as an option and
 * becomes a Leg. Every other symbol becomes a Stock.
 */
package com.weldenor.trading.optionstrat.excel

import com.weldenor.trading.common.IMPOSSIBLE
import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Ein [TradePart] ist ein Teil eines [Trade]s. Es gibt verschiedene Arten von TradeParts.
 */
@Serializable
sealed class TradePart protected constructor(
	val trade: Trade,
	val quantity: Int,
	@Serializable(with = XBigNumAsStringSerializer::class) val entryPrice: XBigNum,
	@Serializable(with = XBigNumAsStringSerializer::class) val currentPrice: XBigNum?,
	@Serializable(with = XBigNumAsStringSerializer::class) val closePrice: XBigNum?,
) {
	companion object {
		fun create(
			trade: Trade,
			symbolExcel: String,
			quantity: Int,
			entryPrice: XBigNum,
			currentPrice: XBigNum?,
			closePrice: XBigNum?
		): TradePart {
			return if (symbolExcel.startsWith(".")) {
				// The pattern must match the whole symbol. For example, .AAPL240119C150 gives
				// underlying AAPL, expiry 2024-01-19, CALL and strike 150. The year is 2000 plus
				// two digits. Any mismatch throws.
				val match = Regex("[.]([A-Z]+)(\\d{2})(\\d{2})(\\d{2})([PC])([\\d.]+)").matchEntire(symbolExcel)
					?: throw IllegalArgumentException("Symbol $symbolExcel wurde nicht korrekt eingelesen")
				Leg(
					trade,
					quantity,
					entryPrice,
					currentPrice,
					closePrice,
					match.groupValues[1],
					LocalDate(2000 + match.groupValues[2].toInt(), match.groupValues[3].toInt(), match.groupValues[4].toInt()),
					XBigNum(match.groupValues[6]),
					when (match.groupValues[5]) {
						"P" -> Right.PUT
						"C" -> Right.CALL
						else -> IMPOSSIBLE()
					},
				)
			} else {
				// Symbols without a leading dot are used as given, without checks.
				Stock(trade, symbolExcel, quantity, entryPrice, currentPrice, closePrice)
			}
		}
	}
}
