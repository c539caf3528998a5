/*
 * Turns a contract into its human symbol for display; converting text back to a contract throws,
 * so only the display direction works.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract
import javafx.util.StringConverter

class HumanSymbolConverter : StringConverter<Contract>() {

    override fun toString(contract: Contract): String = contract.getHumanSymbol()

    override fun fromString(string: String): Contract = error("not implemented")
}
