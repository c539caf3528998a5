/*
 * Joins an order id and a perm id as "orderId:permId", e.g. (12, 345) gives "12:345", and reads
 * each part back.
 */
package com.weldenor.trading.ib.tws.order

fun twsBrokerId(orderId: Int, permId: Int): String = "$orderId:$permId"
fun String.twsOrderId(): Int = substringBefore(":").toInt()
fun String.twsPermId(): Int = substringAfter(":").toInt()
