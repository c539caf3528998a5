/*
 * Adds sign() to XBigNum, returning the result of comparing it against zero.
 */
package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.common.bignum.XBigNum

internal fun XBigNum.sign(): Int = this.compareTo(XBigNum.ZERO)
