/*
 * Models three stats requests as a sealed serializable hierarchy whose JSON carries a "view" field
 * naming the variant: "overview", "strategy" or "trade". Each variant checks its strings in init,
 * so a blank value throws IllegalArgumentException on construction.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("view")
sealed interface StatsQuery {
    /**
     * Every variant accepts null here but rejects blank text, so "" or "  " fails.
     */
    val accountId: String?

    @Serializable
    @SerialName("overview")
    data class Overview(
        val period: StatsPeriod,
        val calculationProfile: String,
        override val accountId: String? = null,
    ) : StatsQuery {
        init {
            require(calculationProfile.isNotBlank())
            require(accountId == null || accountId.isNotBlank())
        }
    }

    @Serializable
    @SerialName("strategy")
    data class Strategy(
        val period: StatsPeriod,
        val calculationProfile: String,
        val strategyUuid: String? = null,
        override val accountId: String? = null,
    ) : StatsQuery {
        init {
            require(calculationProfile.isNotBlank())
            // Optional like accountId: null passes, blank fails.
            require(strategyUuid == null || strategyUuid.isNotBlank())
            require(accountId == null || accountId.isNotBlank())
        }
    }

    @Serializable
    @SerialName("trade")
    data class Trade(
        val tradeUuid: String,
        override val accountId: String? = null,
    ) : StatsQuery {
        init {
            // Trade takes no period or profile, only a required non-blank uuid.
            require(tradeUuid.isNotBlank())
            require(accountId == null || accountId.isNotBlank())
        }
    }
}
