package com.weldenor.trading.lot.business.license

import com.weldenor.trading.license.common.data.Subscription

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Maps a subscriptions flow to its valid entries.
 */
public fun Flow<List<Subscription>>.validSubscriptions(): Flow<List<Subscription>> =
    flow {
        // Each upstream list yields exactly one filtered list, in the same order; an empty or
        // all-invalid list emits an empty list.
        collect { list ->
            emit(list.filter { LicenseManager.isValid(it) })
        }
    }
