package com.weldenor.trading.common.contract

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Ein Verfalls-Eintrag innerhalb einer Options-Chain.
 *
 * `lastTradingDate` + optionale Uhrzeit-Komponente `lastTradingTime`
 * (`null`, wenn keine Uhrzeit bekannt ist).
 */
@Serializable
data class OptionExpiration(
  val tradingClass: OptionTradingClass,
  @Serializable(LocalDateSerializer::class)
  val expiration: LocalDate,
  @Serializable(LocalDateSerializer::class)
  val lastTradingDate: LocalDate,
  val lastTradingTime: Instant? = null,
)
