/*
 * Maps ContractDescription to and from CachedContractDescription so the cache stores that field
 * set, handing the actual encoding and decoding to the cached class's generated serializer.
 * serialize builds the cached shape field by field, and deserialize rebuilds the response object
 * from it.
 */
package com.weldenor.trading.ib.tws.contract.cache.serializer

import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse.ContractDescription
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ContractDescriptionSerializer : KSerializer<ContractDescription> {

    /**
     * Generated serializer of the cached shape; it does the real reading and writing.
     */
    private val delegate = CachedContractDescription.serializer()

    /**
     * Reusing the delegate's descriptor keeps the declared schema the same as what is written.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: ContractDescription) {
        delegate.serialize(
            encoder,
            CachedContractDescription(
                conId = value.conId.toInt(), // todo handle proper overflow
                symbol = value.symbol,
                secType = value.secType,
                currency = value.currency,
                primaryExchange = value.primaryExchange,
                derivativeSecTypes = value.derivativeSecTypes,
                description = value.description,
                issuerId = value.issuerId,
            )
        )
    }

    /**
     * Decodes the cached shape first, then copies each field into a new ContractDescription.
     */
    override fun deserialize(decoder: Decoder): ContractDescription = delegate
        .deserialize(decoder)
        .let {
            ContractDescription(
                conId = it.conId,
                symbol = it.symbol,
                secType = it.secType,
                currency = it.currency,
                primaryExchange = it.primaryExchange,
                derivativeSecTypes = it.derivativeSecTypes,
                description = it.description,
                issuerId = it.issuerId,
            )
        }
}
