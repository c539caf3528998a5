/*
 * One shared kotlinx-datetime TimeZone constant for the US/Central zone.
 */
package com.weldenor.trading.ib.tws.contract.cache

import kotlinx.datetime.TimeZone

val EXPIRY_TIME_ZONE = TimeZone.of("US/Central")
