/*
 * Reads the first worksheet into a list of Trade objects. After two skipped rows and a filter on
 * first-cell symbols, each header row starts a trade, and the leg rows after it become TradeParts
 * on that trade, so rows must come in order: header, then its legs. Leg symbols and signed
 * quantities are gathered along the way. At the next header or the end of the sheet they become a
 * build link, which is stored by replacing that trade's list entry with a copy.
 */
package com.weldenor.trading.optionstrat.excel

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum

import java.io.InputStream
import java.net.URLEncoder

import kotlin.io.use
import kotlin.use
import kotlin.text.Charsets

import kotlinx.datetime.LocalDate

import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.dhatim.fastexcel.reader.Row

object ExcelReader {
    
    fun readOptionStratExcelFile(excelFileStream: InputStream): List<Trade> {
        val trades = mutableListOf<Trade>()
        // Null until the first header row; a leg row seen while it is null aborts the read.
        var currentTrade: Trade? = null

        // Cleared at each new header, right after the previous trade's link is built from it.
        var currentLegSymbols = mutableListOf<LegInfo>()
        
        // The use blocks close the workbook and the row stream even if parsing throws.
        ReadableWorkbook(excelFileStream).use { workbook ->
            val sheet = workbook.firstSheet
            
            sheet.openStream().use { rows ->
                rows
                    .skip(2)
                    .filter { row ->
                        val firstCell = row.getCellAsString(0).orElse("")
                        
                        /// TODO REMOVE -> that's for the futures in that list atm!
                        val shouldKeep = firstCell !in listOf(
                            "./OG1U25P3355",
                            "./OG2U25P3355",
                            "./OG1U25P3385",
                            "./OG2U25P3380",
                            "./OG2U25P3395",
                            "./OG3U25P3395",

                            "./OG2U25P3450",
                            "./OG3U25P3440",

                            "./OG2U25P3570",
                            "./OG3U25P3555",

                            "./OG2U25P3615",
                            "./OG3U25P3605",
                        )

                        // Rows whose first cell exactly equals one of these strings are dropped
                        // before any parsing.
                        shouldKeep
                    }
                    .forEach { row ->
                        val firstCell = row.getCellAsString(0).orElse("")


                        // An empty first cell is not a leg, so that row is parsed as a trade
                        // header.
                        val isTradeLeg = isLegRow(firstCell)
                        // The link must be built before clear empties the gathered legs; the last
                        // list slot holds the previous trade.
                        if (!isTradeLeg) {

                            // OptionStrat-Link für vorherigen Trade speichern
                            currentTrade?.let { previousTrade ->

                                trades[trades.lastIndex] = previousTrade.copy(
                                    optionStratLink = buildOptionStratLink(currentLegSymbols)
                                )

                            }
                            
                            // Neue Leg-Symbole für neuen Trade
                            currentLegSymbols.clear()
                            
                            val newTrade = parseTrade(row, firstCell)
                            trades.add(newTrade)
                            currentTrade = newTrade
                        } else {

                            // IS TRADE LEG

                            if (currentTrade == null) {
                                throw IllegalArgumentException("Leg ohne vorherigen Trade gefunden")
                            }

                            // A cell with no numeric value gives 0, and toInt drops fractions, so
                            // 2.7 becomes 2.
                            val quantity = row.getCellAsNumber(1).orElse(null)?.toInt() ?: 0
                            currentLegSymbols.add(LegInfo(firstCell, quantity))
                            
                            // The entry price in column 2 is required; the current and close
                            // prices in columns 3 and 4 may be null.
                            val leg = TradePart.create(
                                currentTrade!!,
                                firstCell,
                                quantity,
                                readNumeric(row, 2),
                                readNumericOptional(row, 3),
                                readNumericOptional(row, 4)
                            )
                            // The assertion is needed because a var changed inside the lambda gets
                            // no smart cast; the check above keeps it non-null here.
                            currentTrade!!.parts.add(leg)
                        }
                    }
                
                // Link für den letzten Trade speichern
                currentTrade?.let { lastTrade ->
                    trades[trades.lastIndex] = lastTrade.copy(
                        optionStratLink = buildOptionStratLink(currentLegSymbols)
                    )
                }
            }
        }
        
        // The last trade's link is stored after the stream ends, since no later header triggers
        // it; with no header rows the list is empty.
        return trades
    }
    
    private fun isLegRow(firstCellValue: String): Boolean {
        // QQQ counts as a leg, while a six-letter or mixed-case name starts a trade.
        return firstCellValue.startsWith(".") || firstCellValue.matches(Regex("^[A-Z]{1,5}$"))
    }
    
    private fun parseTrade(row: Row, name: String): Trade {

        // The link starts empty and is filled in once this trade's legs have been read.
        return Trade(
            name = name,
            startDate = readNumeric(row, 1),
            endDate = readNumeric(row, 2),
            expiryDate = readDate(row, 3),
            closeDate = readDate(row, 4),
            targetMaxProfit = readNumeric(row, 5),
            targetMaxLoss = readNumeric(row, 6),
            boughtAtNet = readNumericOptional(row, 7),
            closeLimit = readNumericOptional(row, 8),
            startDelta = readNumeric(row, 9),
            endDelta = readNumeric(row, 10),
            startGamma = readNumeric(row, 11),
            endGamma = readNumeric(row, 12),
            startTheta = readNumeric(row, 13),
            endTheta = readNumeric(row, 14),
            startVega = readNumeric(row, 15),
            endVega = readNumeric(row, 16),
            optionStratLink = ""
        )
    }
    
    private fun readNumeric(row: Row, column: Int): XBigNum {
        // The number passes through its decimal text into XBigNum; when there is no number, the
        // exception names the column.
        return row.getCellAsNumber(column).orElseThrow { IllegalStateException("Zelle in Spalte $column ist keine Zahl") }.toString().toXBigNum()
    }
    
    private fun readNumericOptional(row: Row, column: Int): XBigNum? {
        // An absent cell, a missing raw value or the raw text Infinity gives null, as does a cell
        // that yields no number.
        val cell = row.getCell(column) ?: return null
        val rawValue = cell.rawValue
        
        if (rawValue == null) return null
        if (rawValue == "Infinity") return null
        
        return row.getCellAsNumber(column).map{ it.toString().toXBigNum() }.orElse(null)
    }
    
    private fun readDate(row: Row, column: Int): LocalDate {
        val value = row.getCellAsDate(column).orElseThrow { IllegalStateException("Zelle in Spalte $column ist kein Datum") }

        // Any time of day is dropped.
        return LocalDate(value.year, value.monthValue, value.dayOfMonth)
    }
    
    /**
     * Erstellt einen OptionStrat-Link aus einer Liste von Leg-Symbolen und Quantities.
     * Format: https://optionstrat.com/build/custom/UNDERLYING/leg1,leg2,leg3
     * Leg-Format: [-]SYMBOL[xQUANTITY] (z.B. -.TSLA250620P230 oder .TSLA250620C275x2)
     */
    private fun buildOptionStratLink(legs: List<LegInfo>): String {
        // A header with no legs gets an empty link.
        if (legs.isEmpty()) return ""
        
        // Extrahiere Underlying aus dem ersten passenden Leg-Symbol
        val underlying = legs.firstNotNullOfOrNull { legInfo ->
            extractUnderlying(legInfo.symbol)
        } ?: return ""
        
        // Formatiere alle Legs
        val formattedLegs = legs.map { legInfo ->
            buildString {
                // Negatives Vorzeichen für Short-Positionen
                if (legInfo.quantity < 0) {
                    append("-")
                }
                
                // Symbol unverändert anhängen
                append(legInfo.symbol)
                
                // Quantity nur anhängen wenn > 1
                val absQuantity = kotlin.math.abs(legInfo.quantity)
                // A suffix is added only when the size exceeds one: -3 on QQQ gives -QQQx3, while
                // 1 and 0 give the bare symbol.
                if (absQuantity > 1) {
                    append("x$absQuantity")
                }
            }
        }
        
        // The underlying comes from the first leg that yields one, or else the link is empty; only
        // the underlying is URL-encoded, and the legs go in as they are.
        val encodedUnderlying = URLEncoder.encode(underlying, Charsets.UTF_8)
        return "https://optionstrat.com/build/custom/${encodedUnderlying}/${formattedLegs.joinToString(",")}"
    }
    
    /**
     * Extrahiert das Underlying-Symbol aus einem Optionssymbol.
     * Beispiel: ".TSLA250620P230" -> "TSLA"
     */
    private fun extractUnderlying(symbol: String): String? {
        if (!symbol.startsWith(".")) {
            // Vielleicht ist es bereits ein Underlying-Symbol (z.B. "QQQ")
            if (symbol.matches(Regex("^[A-Z]{1,5}$"))) {
                return symbol
            }
            return null
        }
        
        // Extrahiere Underlying aus Optionssymbol (z.B. ".TSLA250620P230" -> "TSLA")
        val match = Regex("[.]([A-Z]+)\\d{6}[PC][\\d.]+").matchEntire(symbol)

        // A dotted symbol must match as a whole (letters, six digits, P or C, then a strike);
        // otherwise the result is null.
        return match?.groupValues?.get(1)
    }
    
    /**
     * Holds a symbol with its signed quantity, taken from columns 0 and 1.
     */
    private data class LegInfo(
        val symbol: String,
        val quantity: Int
    )
}
