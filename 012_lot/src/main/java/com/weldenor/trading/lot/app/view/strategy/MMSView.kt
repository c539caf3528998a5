/*
 * Converts between the strategy form's MMSViewState and the MmsParams used by the relay client, in
 * both directions. applyDefaults fills the state from params: Decimal prices become Double, and
 * New York times become times in the user's configured timezone. toParams does the reverse,
 * turning Doubles into Decimal through their string form and turning user times back into New York
 * time. The timezone is read from PreConfiguration at each conversion, so times round-trip only if
 * that setting is unchanged between the two calls. LOCAL_TIME_CONVERTER formats and parses the
 * hour:minute text of the time fields.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.LongLegParams
import com.weldenor.trading.lot.relayclient.model.MmsParams
import com.weldenor.trading.lot.relayclient.model.PriceIndexParams
import com.weldenor.trading.lot.relayclient.model.ShortLegParams
import com.weldenor.trading.lot.relayclient.model.ThresholdTriple
import com.weldenor.trading.lot.relayclient.model.Zone

import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

/**
 * Read on every access rather than cached, so a timezone change in PreConfiguration applies to the
 * next conversion.
 */
private val userTimezone: TimeZone
  get() = PreConfiguration.state.value.timezone

internal fun LocalTime.toNewYork() = this.switchTimeZone(userTimezone, newYorkTimezone)

private fun LocalTime.fromNewYork() = this.switchTimeZone(newYorkTimezone, userTimezone)

@Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
internal val LOCAL_TIME_CONVERTER: LotConverter<LocalTime> =
  object : LotConverter<LocalTime> {
    // Hours and minutes are zero-padded and seconds are dropped, so 9:05:30 is shown as "09:05".
    override fun toString(value: LocalTime): String = String.format("%02d:%02d", value.hour, value.minute)

    // Surrounding whitespace is trimmed before parsing, and text that LocalTime.parse rejects
    // makes this throw.
    override fun fromString(text: String): LocalTime = LocalTime.parse(text.trim())
  }

/**
 * Returns a copy with the trading fields replaced from params; fields not named here, such as
 * accountId and transmit, keep their current values.
 */
internal fun MMSViewState.applyDefaults(params: MmsParams): MMSViewState {
  return copy(
    withLong = params.autoOpenLongs,
    quantity = params.quantity,
    targetPriceLongPut = params.longPut.targetPrice?.toDouble(),
    maxDeviationLongPut = params.longPut.maxDeviation,
    targetPriceLongCall = params.longCall.targetPrice?.toDouble(),
    maxDeviationLongCall = params.longCall.maxDeviation,
    targetPriceShortPut = params.shortPut.targetPrice?.toDouble(),
    maxDeviationShortPut = params.shortPut.maxDeviation,
    tpShortPut = params.shortPut.takeProfit,
    slShortPut = params.shortPut.stopLoss,
    targetPriceShortCall = params.shortCall.targetPrice?.toDouble(),
    maxDeviationShortCall = params.shortCall.maxDeviation,
    tpShortCall = params.shortCall.takeProfit,
    slShortCall = params.shortCall.stopLoss,

    direction = if (params.zone == Zone.BULL) Direction.LONG else Direction.SHORT,

    zoneStart = params.zoneStart.toDouble(),
    zoneEnd = params.zoneEnd.toDouble(),
    startTime = params.startTime.fromNewYork(),
    endTime = params.endTime.fromNewYork(),
    maxSignals = params.maxSignals,

    piPeriod = params.priceIndex.period,
    smaPeriod = params.priceIndex.sma,
    piLongThreshold1 = params.priceIndex.longThresholds.t1,
    piLongThreshold2 = params.priceIndex.longThresholds.t2,
    piLongThreshold3 = params.priceIndex.longThresholds.t3,
    piShortThreshold1 = params.priceIndex.shortThresholds.t1,
    piShortThreshold2 = params.priceIndex.shortThresholds.t2,
    piShortThreshold3 = params.priceIndex.shortThresholds.t3,
  )
}

/**
 * Each !! throws NullPointerException if its field is still empty: account, quantity, zone bounds,
 * start and end times and all price index settings. Callers must therefore check that the form is
 * complete first. Leg prices, deviations, take-profit, stop-loss and maxSignals are passed on
 * without that assertion.
 */
@Suppress("NAME_SHADOWING")
internal fun MMSViewState.toParams(): MmsParams {
  return MmsParams(
    AccountId(accountId!!),
    transmit,

    quantity = quantity!!,
    autoOpenLongs = withLong,
    longPut = LongLegParams(targetPriceLongPut?.toDecimal(), maxDeviationLongPut),
    longCall =
    LongLegParams(
      targetPriceLongCall?.toDecimal(), maxDeviationLongCall,
    ),
    shortPut =
    ShortLegParams(
      targetPriceShortPut?.toDecimal(), maxDeviationShortPut, tpShortPut,
      slShortPut,
    ),
    shortCall =
    ShortLegParams(
      targetPriceShortCall?.toDecimal(),
      maxDeviationShortCall, tpShortCall, slShortCall,
    ),

    zone = if (direction == Direction.LONG) Zone.BULL else Zone.BEAR,

    zoneStart = zoneStart!!.toDecimal(),
    zoneEnd = zoneEnd!!.toDecimal(),
    startTime = startTime!!.toNewYork(),
    endTime = endTime!!.toNewYork(),
    maxSignals = maxSignals,

    priceIndex =
    PriceIndexParams(
      period = piPeriod!!,
      sma = smaPeriod!!,
      longThresholds = ThresholdTriple(piLongThreshold1!!, piLongThreshold2!!, piLongThreshold3!!),
      shortThresholds =
      ThresholdTriple(piShortThreshold1!!, piShortThreshold2!!, piShortThreshold3!!),
    ),
  )
}

/**
 * Goes through the Double's string form, so 1.1 becomes Decimal("1.1"), while very small values
 * give exponent text such as "1.0E-5".
 */
private fun Double.toDecimal() = Decimal(this.toString())
