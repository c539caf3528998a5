package com.weldenor.trading.lot.app.event

import com.weldenor.trading.lot.common.event.Event

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Event announce that user selected from some list specified item
 */
data class SelectSingleItemEvent @OptIn(ExperimentalUuidApi::class) constructor(
    val key: String, val uuid: Uuid
) : Event
