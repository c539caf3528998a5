/*
 * Logs in to OptionStrat over HTTP, saves the session cookies, exports the trades to an in-memory
 * Excel file and parses it. It keeps only trades whose name starts with SPX, SPY, IWM, RUT or XLP
 * followed by two digits, sorted by underlying and then by name. It prints a table of the
 * delta/theta ratio scaled by fixed underlying prices from getUnderlyingPrice, with formatBigNum
 * rendering each cell.
 */
package com.weldenor.trading.optionstrat

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.optionstrat.config.Configuration
import com.weldenor.trading.optionstrat.excel.ExcelReader
import com.weldenor.trading.optionstrat.excel.Trade
import com.weldenor.trading.optionstrat.http.OptionStratHttpClient

import de.m3y.kformat.Table
import de.m3y.kformat.table

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.DecimalFormat

import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    // use closes the client once the block has returned the parsed trade list.
    val trades = OptionStratHttpClient().use { client ->
        print("Einloggen...")

        // Login
        client.login(
            Configuration.optionstratEmail,
            Configuration.optionstratPassword,
            Configuration.optionstratCookie
        )
        println("OK")

        // Save the potentially changed cookies
        Configuration.optionstratCookie = client.getEncodedCookiesAsString()
        // Saving before the export means the refreshed cookies are kept even if the export throws.
        Configuration.save()

        print("Trades exportieren...")
        // The export is buffered in memory and read back as an input stream at the end of the
        // block.
        val outputStream = ByteArrayOutputStream()
        client.exportExcelFile(outputStream)

        println("ok")
        ExcelReader.readOptionStratExcelFile(ByteArrayInputStream(outputStream.toByteArray()))
    }
        .filter { trade ->
            "^SPX\\d\\d".toRegex().find(trade.name) != null || "^SPY\\d\\d".toRegex()
                .find(trade.name) != null || "^IWM\\d\\d".toRegex()
                .find(trade.name) != null || "^RUT\\d\\d".toRegex()
                .find(trade.name) != null || "^XLP\\d\\d".toRegex().find(trade.name) != null
        }
        .sortedWith(compareBy({ trade: Trade -> trade.underlying }, { trade: Trade -> trade.name }))

    // Trades whose name begins with "### " are left out of the table.
    val waageTrades = trades
        .filter { trade -> !trade.name.startsWith("### ") }

    // Result is not used
    waageTrades.sortedWith(compareBy({ trade ->
        val underlyingPrice = when (trade.underlying) {
            "SPX" -> 4361
            "RUT" -> 1762
            "IWM" -> 175
            "SPY" -> 435
            "XLP" -> 69
            "SPXW" -> 4361 // SPXW und SPX haben denselben Kurs
            "RUTW" -> 1762 // RUTW und RUT haben denselben Kurs
            else -> throw IllegalStateException("Es gibt keine Waage-Trades mit dem Underlying ${trade.underlying}.")
        }.toXBigNum()

        trade.delta.div(trade.theta).abs().times(underlyingPrice)
    }))

    // Tabellenformat:
    val tableWaageTrades = table {
        header("Name", "Delta-Theta-Verhältnis", "D/T-Ratio", "Max Profit", "P&L", "Potenzial")
        hints {
            alignment("Name", Table.Hints.Alignment.LEFT)
            postfix("P&L", " $")
            postfix("Max Profit", " $")
            borderStyle = Table.BorderStyle.SINGLE_LINE
        }
    }
    // The sort key is |delta/theta| times the underlying price, ascending; for example delta 2 and
    // theta -1 on SPY give 2 × 435 = 870.
    waageTrades.sortedWith(compareBy({ trade ->
        val deltaThetaRatio = trade.delta.div(trade.theta)
        deltaThetaRatio.abs().times(getUnderlyingPrice(trade.underlying))
    }))
        .forEach { trade ->
            val deltaThetaRatio = trade.delta.div(trade.theta)
            // This is null when maxProfitCalculated is null, and formatBigNum then shows a dash.
            val potential = trade.maxProfitCalculated?.minus(trade.totalReturnUSD)

            tableWaageTrades.row(
                trade.name,
                formatBigNum(deltaThetaRatio, 2),
                formatBigNum(deltaThetaRatio.times(getUnderlyingPrice(trade.underlying).abs()), 0),
                formatBigNum(trade.maxProfitCalculated, 0),
                formatBigNum(trade.totalReturnUSD, 0),
                formatBigNum(potential, 0)
            )
        }
    println(tableWaageTrades.render())
}

/**
 * Mapping aus Symbol bzw. Underlying auf den jeweiligen Preis.
 */
fun getUnderlyingPrice(underlying: String): XBigNum =
    when (underlying) {
        "SPX", "SPXW" -> XBigNum("4361")
        "SPY" -> XBigNum("435")
        "RUT", "RUTW" -> XBigNum("1762")
        "IWM" -> XBigNum("175")
        "XLP" -> XBigNum("69")

        else -> throw IllegalStateException("Es gibt keine Waage-Trades mit dem Underlying $underlying.")
    }

/**
 * The value is shown with exactly digits decimal places and grouping, using the default locale's
 * symbols, then left-padded to length without truncation; for example 870 with digits 0 becomes "
 * 870".
 */
fun formatBigNum(bn: XBigNum?, digits: Int = 2, length: Int = 5): String {
    if (bn == null) {
        return "–"
    }

    // A negative digits value throws IllegalArgumentException before any pattern is built.
    require(digits >= 0)

    val decimalFormatString = if (digits == 0) {
        "#,##0"
    } else {
        "#,##0.${"0".repeat(digits)}"
    }
    val format = DecimalFormat(decimalFormatString)

    return format.format(bn.toDouble()).padStart(length)
}
