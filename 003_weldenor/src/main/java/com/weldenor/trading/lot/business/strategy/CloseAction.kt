package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

/**
 * What to do with close orders: [cancelCount] is how many close orders to
 * cancel; [side] with [quantity] describes a replacement order to post, and a
 * null [side] means nothing to post.
 */
data class CloseAction(
    val cancelCount: Int,
    val side: CloseSide?,
    val quantity: XBigNum,
)
