/*
 * Reads an HTTP response's whole body into memory as a byte array.
 */
package com.weldenor.trading.optionstrat.http

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray

suspend fun readExportedBytes(response: HttpResponse): ByteArray {
    val channel = response.body<ByteReadChannel>()
    // Suspends until the channel has been read to its end.
    return channel.toByteArray()
}
