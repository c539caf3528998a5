/*
 * Orders options by strike from highest to lowest.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Option

class ZeroDTEDaily1415PaneStrikeDescending : Comparator<Option> {
    override fun compare(
        o1: Option,
        o2: Option
    ) = (compareValues(o2.strike, o1.strike))
}
