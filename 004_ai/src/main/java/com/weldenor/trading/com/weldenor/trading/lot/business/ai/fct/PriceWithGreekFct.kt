/*
 * Wraps a price-and-Greeks lookup for options as a callable function. Deserialize decodes the
 * input text into a PriceWithGreekFctRequest, then execute builds an Option from its symbol and
 * asks it for the price with Greeks.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct

import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiFunction
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceWithGreeks
import kotlin.reflect.KClass

class PriceWithGreekFct(context: AiContext) : AiFunction<PriceWithGreekFctRequest, PriceWithGreeks>(context) {
    override val name: String = "fctPreisWithGreek"
    override val requestClass: KClass<PriceWithGreekFctRequest> = PriceWithGreekFctRequest::class
    override val description: String = "Liefert den Preis und die Griechen für eine Option"

    /**
     * Unlike PriceFct, the symbol goes through Option.fromSymbol and the result is non-nullable.
     */
    override suspend fun execute(request: PriceWithGreekFctRequest): PriceWithGreeks = Option.fromSymbol(request.symbol).getPriceWithGreek()
    /**
     * Decodes with the shared aiSerializer, and the symbol field is required.
     */
    override fun deserialize(input: String): PriceWithGreekFctRequest = aiSerializer.decodeFromString(PriceWithGreekFctRequest.serializer(), input)
}
