/*
 * Data holder for one strike price with integer call and put positions and an adjustment for each.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.bignum.XBigNum

internal data class Strike (
    val strike: XBigNum,
    val callPosition: Int,
    val callAdjustment: Int,
    val putPosition: Int,
    val putAdjustment: Int)
