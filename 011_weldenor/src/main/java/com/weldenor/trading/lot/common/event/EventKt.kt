@file:JvmName("EventKt")

package com.weldenor.trading.lot.common.event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

// Combined events are emitted as their single parts (one level deep).
fun Flow<Event>.expandCombinedEvents(): Flow<Event> =
    flow {
        collect {
            if (it is CombinedEvent) {
                // Nested CombinedEvents inside it are emitted as they are, not expanded again.
                emitAll(it.events.asFlow())
            } else {
                emit(it)
            }
        }
    }
