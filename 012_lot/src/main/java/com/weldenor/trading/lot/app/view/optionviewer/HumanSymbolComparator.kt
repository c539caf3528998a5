/*
 * Orders contracts by comparing their human symbols with Kotlin's compareValues.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract

class HumanSymbolComparator<T> : Comparator<Contract> {

    override fun compare(a: Contract, b: Contract): Int =
        compareValues(a.getHumanSymbol(), b.getHumanSymbol())

}
