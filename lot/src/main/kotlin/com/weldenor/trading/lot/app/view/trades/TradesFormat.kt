package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import java.math.BigDecimal

/**
 * A percentage that is already scaled to 0..100 (the KPI win rate), with one decimal in the
 * current locale, e.g. "62.5 %".
 */
internal fun formatPercent(value: XBigNum): String = "%.1f %%".format(I18n.locale, BigDecimal(value.toString()))
