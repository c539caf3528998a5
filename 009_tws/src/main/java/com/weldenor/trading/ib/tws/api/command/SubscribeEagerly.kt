package com.weldenor.trading.ib.tws.api.command

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.produceIn

// Subscribes to the shared flow first and only then runs afterSubscribe,
// so values emitted in response to it are buffered instead of missed.
fun <T> SharedFlow<T>.subscribeEagerlyThen(afterSubscribe: suspend () -> Unit): Flow<T> = flow {
    coroutineScope {
        val registered = CompletableDeferred<Unit>()
        // An unlimited buffer keeps values from being dropped or stalling the shared flow before
        // emitAll starts draining the channel.
        val channel = this@subscribeEagerlyThen
            .onSubscription { registered.complete(Unit) }
            .buffer(Channel.UNLIMITED)
            .produceIn(this)

        // produceIn starts collecting in a separate coroutine, so without this wait afterSubscribe
        // could run before the subscription exists and its responses would be lost.
        registered.await()
        afterSubscribe()
        // emitAll cancels the channel when collection ends.
        emitAll(channel)
    }
}
