/*
 * Holds quotes for an option chain on one underlying, trading class and expiration. Alongside the
 * strikes it keeps an optional price, synthetic price and interest rate, each with its own
 * timestamp. toCsv and the companion fromCsv form a semicolon-separated round trip in a fixed cell
 * order: timestamp, price and its timestamp, synthetic price and its timestamp, interest rate and
 * its timestamp, strike count, then each strike's cells. Null values are written as empty cells
 * and read back as null. toMidPriceOptionChain turns each bid/ask quote into a mid price.
 */
package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceType
import com.weldenor.trading.common.contract.Quote
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.toCsvNullable
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class QuoteOptionChain(
    override val underlying: Underlying,
    override val tradingClass: String,
    @Contextual override val expiration: LocalDate,
    @Contextual override val timestamp: Instant,
    @Contextual val price: XBigNum?,
    @Contextual val priceTimestamp: Instant?,
    @Contextual val syntheticPrice: XBigNum?,
    @Contextual val syntheticPriceTimestamp: Instant?,
    @Contextual val interestRate: XBigNum?,
    @Contextual val interestRateTimestamp: Instant?,
    override val strikes: List<Strike<Quote>>
) : OptionChain<Quote> {
  /**
   * Takes underlying, trading class and expiration from the OptionChainDef; fromCsv relies on this
   * because a CSV row never stores those three fields.
   */
  constructor(
      chainDef: OptionChainDef,
      timestamp: Instant,
      price: XBigNum?,
      priceTimestamp: Instant?,
      syntheticPrice: XBigNum?,
      syntheticPriceTimestamp: Instant?,
      interestRate: XBigNum?,
      interestRateTimestamp: Instant?,
      strikes: List<Strike<Quote>>
  ) : this(
      chainDef.underlying,
      chainDef.tradingClass,
      chainDef.expiration,
      timestamp,
      price,
      priceTimestamp,
      syntheticPrice,
      syntheticPriceTimestamp,
      interestRate,
      interestRateTimestamp,
      strikes
  )

  fun toCsv(): String {
    val sb = StringBuilder()
    sb.append(timestamp)
    sb.append(";")
    sb.append(price ?: "")
    sb.append(";")
    sb.append(priceTimestamp ?: "")
    sb.append(";")
    sb.append(syntheticPrice ?: "")
    sb.append(";")
    sb.append(syntheticPriceTimestamp ?: "")
    sb.append(";")
    // the interest rate is written as a percentage
    sb.append(interestRate?.times(100.toXBigNum()) ?: "")
    sb.append(";")
    sb.append(interestRateTimestamp ?: "")
    sb.append(";")
    // The count is written before the strikes so fromCsv knows how many strike groups to read
    // back.
    sb.append(strikes.size)
    strikes.forEach { strike ->
      sb.append(";")
      sb.append(strike.toCsv { it.toCsvNullable() })
    }
    return sb.toString()
  }

  /**
   * Only the timestamp changes; the same strikes list and values are passed through, and the
   * unchecked cast means the caller must ask for a compatible T.
   */
  override fun <T : OptionChain<*>> copy(timestamp: Instant): T {
    @Suppress("UNCHECKED_CAST")
    return QuoteOptionChain(
        underlying,
        tradingClass,
        expiration,
        timestamp,
        price,
        priceTimestamp,
        syntheticPrice,
        syntheticPriceTimestamp,
        interestRate,
        interestRateTimestamp,
        strikes
    )
        as T
  }

  fun toMidPriceOptionChain(): PriceXBigNumOptionChain {
    return PriceXBigNumOptionChain(
        underlying,
        tradingClass,
        expiration,
        timestamp,
        price,
        priceTimestamp,
        syntheticPrice,
        syntheticPriceTimestamp,
        interestRate,
        interestRateTimestamp,
        strikes.map {
          // Each side becomes a MID price that averages bid and ask, e.g. bid 1.20 and ask 1.30
          // give 1.25, keeping the quote's timestamp; a missing quote stays null.
          Strike(
              it.strike,
              it.put,
              it.call,
              it.putValue?.let { putValue ->
                Price(
                    putValue.timestamp,
                    (putValue.bid + putValue.ask) / 2.toXBigNum(),
                    PriceType.MID)
              },
              it.callValue?.let { callValue ->
                Price(
                    callValue.timestamp,
                    (callValue.bid + callValue.ask) / 2.toXBigNum(),
                    PriceType.MID)
              })
        })
  }

  companion object {
    fun fromCsv(
        chainDef: OptionChainDef,
        cells: List<String>,
        idx: Int = 0,
        setIdx: (Int) -> Unit = {}
    ): QuoteOptionChain {
      // index is a cursor advanced once per cell read; idx lets parsing start partway into the
      // list, and setIdx reports where it stopped so a caller can keep reading after this chain.
      var index = idx
      val timestamp = cells[index++].toInstant()
      val price = cells[index++].ifEmpty { null }?.toXBigNum()
      val priceTimestamp = cells[index++].ifEmpty { null }?.toInstant()
      val syntheticPrice = cells[index++].ifEmpty { null }?.toXBigNum()
      val syntheticPriceTimestamp = cells[index++].ifEmpty { null }?.toInstant()
      // the interest rate is stored as a percentage; widen the scale before dividing
      val interestRate =
          cells[index++]
              .ifEmpty { null }
              ?.toXBigNum()
              ?.let { it.convertToScale(it.value.scale + 2) / 100.toXBigNum() }
              ?.toMinScale()
      val interestRateTimestamp = cells[index++].ifEmpty { null }?.toInstant()
      // toInt throws on an empty or non-numeric count, so the count cell is mandatory.
      val strikeSize = cells[index++].toInt()
      val strikes = mutableListOf<Strike<Quote>>()
      repeat(strikeSize) {
        // Strike.fromCsv moves the shared cursor through the setter lambda, so each loop pass
        // starts after the previous strike's cells; options are built from chainDef plus strike
        // and type.
        val strike =
            Strike.fromCsv(
                { strike, type -> Option(chainDef, strike, type) },
                cells,
                index,
                { index = it },
                { c, i, set -> Quote.fromCsvNullable(c, i, set) })
        strikes.add(strike)
      }
      // setIdx runs only after the chain is built, so a parse failure leaves the caller's index as
      // it was.
      return QuoteOptionChain(
              chainDef,
              timestamp,
              price,
              priceTimestamp,
              syntheticPrice,
              syntheticPriceTimestamp,
              interestRate,
              interestRateTimestamp,
              strikes)
          .also { setIdx(index) }
    }

    fun fromCsv(chainDef: OptionChainDef, csv: String): List<QuoteOptionChain> {
      // Empty lines, such as after a trailing newline, are dropped before indexing, so idx counts
      // non-empty lines from zero.
      return csv.split("\n").filter { it.isNotEmpty() }.mapIndexed { idx, line ->
        try {
          QuoteOptionChain.fromCsv(chainDef, line.split(";"))
        } catch (e: Exception) {
          // The row is printed and the exception rethrown, so one bad line aborts the whole parse.
          println("Fehler in Zeile $idx: $line")
          throw e
        }
      }
    }
  }
}
