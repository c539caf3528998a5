package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

/** Sortierfunktion für Optionen nach Strike. */
internal val optionByStrike: Comparator<Option> = compareBy { it.strike }
