/*
 * Serializable request that gives, for each of strategy, trade, step and part, a change flag and
 * an optional identifier.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class SetContextAiFunctionRequest(
    val changeStrategy: Boolean,
    val uuidStrategy: String?,
    val changeTrade: Boolean,
    val uuidTrade: String?,
    val changeStep: Boolean,
    val uuidStep: String?,
    val changePart: Boolean,
    val uuidPart: String?,
)
