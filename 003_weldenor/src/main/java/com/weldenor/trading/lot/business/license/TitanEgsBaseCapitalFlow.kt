package com.weldenor.trading.lot.business.license

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.license.common.data.Subscription

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits the Titan EGS base capital for each subscriptions update.
 */
public fun Flow<List<Subscription>>.titanEgsBaseCapital(): Flow<XBigNum> =
    flow {
        // Emits once per upstream list, even when the computed capital equals the previous value,
        // so downstream may see repeats.
        collect { list ->
            emit(LicenseManager.titanEgsBaseCapital(list))
        }
    }
