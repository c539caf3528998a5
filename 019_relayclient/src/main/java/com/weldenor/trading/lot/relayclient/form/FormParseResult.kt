package com.weldenor.trading.lot.relayclient.form

import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.ValidationError

/**
 * Ergebnis des Parsens eines rohen Formularsatzes: [Valid] trägt die Parameter,
 * [Invalid] die Verstöße.
 */
sealed interface FormParseResult {
    /**
     * Valid carries no errors; Invalid should only be built from a non-empty error list.
     */
    data class Valid(val params: StrategyParams) : FormParseResult
    data class Invalid(val errors: List<ValidationError>) : FormParseResult
}
