/*
 * Wraps a current-price lookup as a callable function. Deserialize turns the input text into a
 * PriceFctRequest, and execute resolves its symbol to a contract and asks that contract for a
 * price.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct

import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiFunction
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Price
import kotlin.reflect.KClass

class PriceFct(context: AiContext) : AiFunction<PriceFctRequest, Price?>(context) {
    override val name: String = "fctPreis"
    override val requestClass: KClass<PriceFctRequest> = PriceFctRequest::class
    override val description: String = "Liefert den Preis für einen spezifischen Kontrakt zum aktuellen Zeitpunkt"

    /**
     * Returns null whenever the contract's getPrice yields no price.
     */
    override suspend fun execute(request: PriceFctRequest): Price? = Contract.fromSymbol(request.symbol).getPrice()
    /**
     * Decoding fails when the input lacks the required symbol field.
     */
    override fun deserialize(input: String): PriceFctRequest = aiSerializer.decodeFromString(PriceFctRequest.serializer(), input)
}
