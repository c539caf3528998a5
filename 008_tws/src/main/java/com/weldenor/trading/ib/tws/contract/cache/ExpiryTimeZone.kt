/*
 * Derives the expiry instant of an option from either a cached contract ident or a TWS
 * contract-details response; both paths end in optionExpiryInstant, midnight after the expiration
 * date in US/Central.
 */
package com.weldenor.trading.ib.tws.contract.cache

import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.ComboIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent

import kotlin.time.Instant

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

val EXPIRY_TIME_ZONE: TimeZone = TimeZone.of("US/Central")

/** Options expire at the start of the day following the expiration date, in [EXPIRY_TIME_ZONE]. */
fun optionExpiryInstant(expiration: LocalDate): Instant =
    expiration.plus(1, DateTimeUnit.DAY).atStartOfDayIn(EXPIRY_TIME_ZONE)

/**
 * A combo expires with its earliest option leg; non-option legs are skipped, and a combo with no
 * option leg gives null.
 */
fun ContractIdent.optionExpiry(): Instant? = when (this) {
    is OptionIdent -> optionExpiryInstant(expiration)
    is ComboIdent -> legs.mapNotNull { it.contract.optionExpiry() }.minOrNull()
    else -> null
}

fun ContractDetailsResponse.optionExpiry(): Instant? {
    // Only the OPT and FOP security types yield an expiry here.
    if (secType != "OPT" && secType != "FOP") return null
    val date = realExpirationDate
    // A missing or blank date returns null instead of reaching the TWS date parser.
    if (date.isNullOrBlank()) return null
    return optionExpiryInstant(date.fromTwsToLocalDate())
}
