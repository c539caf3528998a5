package com.weldenor.trading.lot.business.license

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.license.common.data.Subscription

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits Titan EGS max capital for every subscription list.
 */
public fun FlowCollector<XBigNum>.titanEgsMaxCapitalCollector(): FlowCollector<List<Subscription>> =
    FlowCollector<List<Subscription>> { subs ->
        emit(LicenseManager.titanEgsMaxCapital(subs))
    }
