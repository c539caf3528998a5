/*
 * Exposes the open portfolio positions as a function that takes no arguments. Execute asks the
 * shared contract manager for its positions and returns them unchanged.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct

import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiFunction
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import kotlin.reflect.KClass

class PositionsFct(context: AiContext) : AiFunction<Unit, List<Position>>(context) {
    override val name: String = "fctPositions"
    override val requestClass: KClass<Unit> = Unit::class
    override val description: String = "Liefert alle aktuelle offenen Positionen im Portfolio"

    /**
     * The cast requires ContractManager.impl to be a TwsContractManager. Any other implementation
     * makes this call throw ClassCastException.
     */
    override suspend fun execute(request: Unit): List<Position> = (ContractManager.impl as TwsContractManager).getPositions()
    /**
     * Ignores the input text, so any argument string is accepted.
     */
    override fun deserialize(input: String) = Unit
}
