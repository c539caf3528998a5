/*
 * Builds and places one four-option order whose legs sit on two expirations chosen as nearest to
 * dteShort and dteLong calendar days from today in New York. getExpirations and getStrikes supply
 * the choices a caller shows. buildLegs turns the user's text inputs into validated legs.
 * placeOrder uses buildLegs, stores the trade and order text, places the order and, when
 * transmitting, waits up to ACK_TIMEOUT for a final order state. Progress and outcome go to the
 * state flow, and a rejection also goes to the alerts flow.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.ib.tws.api.TwsMissingApiDataSubscriptionError
import com.weldenor.trading.ib.tws.api.TwsMissingLiveDataSubscriptionError
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import kotlin.math.abs
import kotlin.ranges.IntRange
import kotlin.time.Duration.Companion.seconds

class EarningsStrategy(
    val dteShort: Int = 11,
    val dteLong: Int = 18,
) {
  /**
   * Each placeOrder call replaces the whole value with a fresh Running state, so a message from an
   * earlier run never carries over.
   */
  private val _state = MutableStateFlow(SimpleStrategyState())

  /**
   * With no collector the emitted alert is dropped; with collectors, up to 8 undelivered alerts
   * are buffered and tryEmit returns false beyond that.
   */
  private val _alerts = MutableSharedFlow<String>(extraBufferCapacity = 8)

  val state: StateFlow<SimpleStrategyState> = _state
  val alerts: SharedFlow<String> = _alerts

  companion object {
    const val TRADE_NAME = "Earnings"
    const val STRATEGY_NAME = "Earnings"
    const val STRATEGY_IDENT = "earnings"

    /**
     * Bounds how long placeOrder waits for an acknowledgement after transmitting; on timeout the
     * state returned by place is used instead.
     */
    private val ACK_TIMEOUT = 30.seconds
  }

  /**
   * dteShort and dteLong here are the actual day counts of the chosen dates, which can differ from
   * the targets passed to the constructor.
   */
  data class Expirations(
      val expiryShort: LocalDate,
      val expiryLong: LocalDate,
      val dteShort: Int,
      val dteLong: Int
  )

  data class Strikes(val puts: List<XBigNum>, val calls: List<XBigNum>)

  data class StrategyLegs(val underlying: Stock, val legs: List<Leg>, val quantity: Int)

  sealed class StrategyError {
    abstract val message: String

    data class InvalidStrike(val input: String, val reason: String) : StrategyError() {
      override val message = "Ungültiger Strike '$input': $reason"
    }

    /**
     * validRange only feeds the message; the same 1..1000 bound is checked separately in
     * buildLegs, so the two must be changed together.
     */
    data class InvalidQuantity(
        val input: String,
        val validRange: IntRange = 1..1000
    ) : StrategyError() {
      override val message =
          "Ungültige Anzahl '$input'. Erlaubt: ${validRange.first}-${validRange.last}"
    }

    data class NoExpirationFound(
        val targetDte: Int,
        val availableExpirations: List<LocalDate>
    ) : StrategyError() {
      override val message =
          "Keine Expiration ~${targetDte}DTE gefunden. Verfügbar: ${availableExpirations.take(5).joinToString()}"
    }

    data class ApiError(
        override val message: String,
        val cause: Throwable? = null
    ) : StrategyError()
  }

  /**
   * Picks, for each target, the expiration whose day distance from today is closest to it; both
   * picks can be the same date when few expirations exist.
   */
  suspend fun getExpirations(stock: Stock): Outcome<Expirations, StrategyError> {
    val allExpirations =
        try {
          stock.getOptionExpirations()
        } catch (e: Exception) {
          return Err(StrategyError.ApiError("Fehler beim Laden der Expirations: ${e.message}", e))
        }

    val today = today(newYorkTimezone)

    val expiryShort =
        allExpirations.minByOrNull {
          abs((it.toEpochDays() - today.toEpochDays()) - dteShort)
        }
            ?: return Err(StrategyError.NoExpirationFound(dteShort, allExpirations))

    val expiryLong =
        allExpirations.minByOrNull {
          abs((it.toEpochDays() - today.toEpochDays()) - dteLong)
        }
            ?: return Err(StrategyError.NoExpirationFound(dteLong, allExpirations))

    // Suspends for half a second, so a successful call always takes at least that long.
    delay(500)

    return Ok(
        Expirations(
            expiryShort = expiryShort,
            expiryLong = expiryLong,
            dteShort = (expiryShort.toEpochDays() - today.toEpochDays()).toInt(),
            dteLong = (expiryLong.toEpochDays() - today.toEpochDays()).toInt()))
  }

  /**
   * Every option whose right is not PUT lands in calls; strikes are returned in chain order,
   * without sorting or removing duplicates.
   */
  suspend fun getStrikes(stock: Stock, expiration: LocalDate): Outcome<Strikes, StrategyError> {
    val allOptions =
        try {
          stock.searchOptions(expiration)
        } catch (e: Exception) {
          return Err(
              StrategyError.ApiError("Fehler beim Laden der Option Chain: ${e.message}", e))
        }

    val (puts, calls) = allOptions.partition { it.right == Right.PUT }

    return Ok(Strikes(puts = puts.map { it.strike }, calls = calls.map { it.strike }))
  }

  fun buildLegs(
      underlying: Stock,
      expirations: Expirations,
      putStrike: String,
      callStrike: String,
      quantity: String
  ): Outcome<StrategyLegs, StrategyError> {
    // The put strike is parsed first, so when both strikes are invalid only the put error is
    // reported.
    val putStrikeNum =
        try {
          putStrike.toXBigNum()
        } catch (e: Exception) {
          return Err(StrategyError.InvalidStrike(putStrike, e.message ?: "Ungültiges Format"))
        }

    val callStrikeNum =
        try {
          callStrike.toXBigNum()
        } catch (e: Exception) {
          return Err(StrategyError.InvalidStrike(callStrike, e.message ?: "Ungültiges Format"))
        }

    val qty =
        quantity.toIntOrNull()?.takeIf { it in 1..1000 }
            ?: return Err(StrategyError.InvalidQuantity(quantity))

    val legs = buildLegsInternal(underlying, expirations, putStrikeNum, callStrikeNum)

    return Ok(StrategyLegs(underlying, legs, qty))
  }

  suspend fun placeOrder(
      stock: Stock,
      expirations: Expirations,
      putStrike: String,
      callStrike: String,
      quantity: String,
      accountId: String?,
      transmit: Boolean
  ) {
    _state.update { SimpleStrategyState(StrategyStatus.Running) }

    try {
      val legsResult = buildLegs(stock, expirations, putStrike, callStrike, quantity)

      when (legsResult) {
        is Outcome.Err -> {
          // Invalid input ends the run as Error without throwing, and nothing is stored or placed.
          _state.update { it.copy(status = StrategyStatus.Error, message = legsResult.error.message) }
        }
        is Outcome.Ok -> {
          val strategyLegs = legsResult.value

          _state.update { it.copy(message = "Platziere Order...") }

          // The same random reference is set as the order's userRef and as the key of the stored
          // order text, which links the record to the placed order.
          val identEntryOrder = randomStringByKotlinRandom(32)
          // The limit price is fixed at 1 regardless of the strikes or quantity.
          val entryOrder =
              Order(
                  strategyLegs.legs,
                  strategyLegs.quantity.toXBigNum(),
                  OrderType.Limit(1.toXBigNum()),
                  userRef = identEntryOrder,
                  sourceProvider = "CBOE",
              )

          // Strategy and trade are looked up or created when the entry order is stored
          CreateTradeAndOrderCmd(
                  {
                    // Strategy and trade creation are passed as lambdas; the strategy is matched
                    // by STRATEGY_IDENT, and the trade is named like "Earnings AAPL" from the
                    // stock symbol.
                    FindOrCreateStrategyCmd(
                            { it.ident.eq(STRATEGY_IDENT) },
                            { it.ident = STRATEGY_IDENT },
                            STRATEGY_NAME,
                            "autocreated ${now()}")
                        .execute()
                        .strategy
                  },
                  { s ->
                    FindOrCreateTradeCmd(
                            null,
                            { t -> t.name = "$TRADE_NAME ${stock.symbol}" },
                            s,
                            TRADE_NAME,
                            true,
                            "autocreated ${now()}")
                        .execute()
                        .trade
                  },
                  arrayOf(identEntryOrder to OrderTextFormat.format(entryOrder)))
              .execute()

          // Storage runs before placement, so a record exists even when place throws.
          val orderState: OrderState?
          orderState = entryOrder.place(accountId, transmit = transmit)

          // Wait for the acknowledgement so that a rejection can be reported
          var awaitedState: OrderState? = null
          // Without transmit nothing is awaited, and the state returned directly by place decides
          // the outcome.
          if (transmit) {
            awaitedState = withTimeoutOrNull(ACK_TIMEOUT) { awaitOrderState(orderState) }
          }

          // A timeout leaves awaitedState null and falls back to orderState; a null orderState
          // also lands in the else branch and counts as success.
          when (val resolved = awaitedState ?: orderState) {
            is OrderState.Rejected -> {
              _state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = "Entry-Order abgelehnt: ${resolved.reason}")
              }
              // tryEmit's return value is ignored, so an alert dropped for lack of buffer space
              // goes unreported.
              _alerts.tryEmit(
                  "Die Entry-Order wurde abgelehnt: ${resolved.reason}\n\nEs wurde keine Position eröffnet.")
            }
            else -> {
              // When not transmitting, the message asks the user to confirm the order manually.
              val msg =
                  if (transmit) "Order erfolgreich an TWS übertragen."
                  else "Order erfolgreich an TWS übertragen. Bitte manuell bestätigen."
              _state.update { it.copy(status = StrategyStatus.Success, message = msg) }
            }
          }
        }
      }
    } catch (e: TwsMissingApiDataSubscriptionError) {
      // The two subscription errors end as Error without rethrowing, while any other exception
      // sets Error and is rethrown; coroutine cancellation is an Exception too and follows that
      // path.
      _state.update {
        it.copy(
            status = StrategyStatus.Error,
            message = "Für die angeforderten Marktdaten ist ein zusätzliches Abonnement für API erforderlich.")
      }
    } catch (e: TwsMissingLiveDataSubscriptionError) {
      _state.update {
        it.copy(
            status = StrategyStatus.Error,
            message =
                "Für die angeforderten Marktdaten besteht kein Abonnement. Die Anzeige verzögerter Marktdaten ist nicht aktiviert.")
      }
    } catch (e: Exception) {
      _state.update {
        it.copy(status = StrategyStatus.Error, message = "Fehler bei der Ausführung: ${e.message}")
      }
      throw e
    } finally {
      // Every path above sets Success or Error, so this restores Idle only when something other
      // than an Exception escapes.
      if (_state.value.status == StrategyStatus.Running) {
        _state.update { it.copy(status = StrategyStatus.Idle) }
      }
    }
  }

  /**
   * Builds all four options from one long-expiry call template. Example with put 95 and call 105:
   * short-expiry put 95 and short-expiry call 105 get -1, and long-expiry put 95 and long-expiry
   * call 105 get 2.
   */
  private fun buildLegsInternal(
      underlying: Stock,
      expirations: Expirations,
      putStrike: XBigNum,
      callStrike: XBigNum
  ): List<Leg> {
    val longCall =
        Option(
            underlying = underlying,
            expiry = expirations.expiryLong,
            strike = callStrike,
            right = Right.CALL)

    // copy keeps the strike and right of the template and changes only the fields named.
    val oCallShort = longCall.copy(expiry = expirations.expiryShort)
    val oPutLong = longCall.copy(strike = putStrike, right = Right.PUT)
    val oPutShort = oPutLong.copy(expiry = expirations.expiryShort)
    return listOf(
        Leg(-1, oPutShort),
        Leg(-1, oCallShort),
        Leg(2, oPutLong),
        Leg(2, longCall),
    )
  }
}
