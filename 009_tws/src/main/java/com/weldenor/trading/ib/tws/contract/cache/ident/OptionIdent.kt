/*
 * Identifies an option by its underlying, trading class, expiration, strike and right. It
 * serializes under the name "OptionIdent", with the expiration as an ISO-8601 date and the strike
 * as a double. createDomainObject rebuilds the Option and first builds the underlying's own domain
 * object.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.XBigNumAsDoubleSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Der Identifizierer eines [Option].
 */
@Serializable
@SerialName("OptionIdent")
data class OptionIdent(
  val underlying: UnderlyingIdent,
  val tradingClass: String,
  @Serializable(with = LocalDateIso8601Serializer::class)
  val expiration: LocalDate,
  @Serializable(with = XBigNumAsDoubleSerializer::class)
  val strike: XBigNum,
  val right: Right) : ContractIdent() {

  init {
    // A blank trading class, such as one made only of spaces, makes construction throw
    // IllegalArgumentException.
    require(tradingClass.isNotBlank()) { "Die Tradingklasse darf nicht leer sein." }
  }

  override fun createDomainObject(): Option =
      Option(
        underlying = underlying.createDomainObject(),
        tradingClass = tradingClass,
        expiration = expiration,
        strike = strike,
        right = right
      )

  // Der Name von [right] statt dessen Identitäts-Hash, damit der Wert über JVM-Läufe hinweg stabil bleibt.
  override fun hashCode(): Int {
    // Combines all five fields in declaration order with the usual multiplier 31, so idents that
    // the generated equals calls equal always get equal hashes.
    var result = underlying.hashCode()
    result = 31 * result + tradingClass.hashCode()
    result = 31 * result + expiration.hashCode()
    result = 31 * result + strike.hashCode()
    result = 31 * result + right.name.hashCode()
    return result
  }
}
