/*
 * Lets an Int be compared with a TwsApiVersion's number.
 */
@file:JvmName("TwsApiVersionKt")

package com.weldenor.trading.ib.tws.api

operator fun Int.compareTo(serverVersion: TwsApiVersion): Int = compareTo(serverVersion.number)
