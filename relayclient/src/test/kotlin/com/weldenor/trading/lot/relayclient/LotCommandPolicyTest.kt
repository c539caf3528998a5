/*
 * Checks how opening-put activation requests travel and how they are judged. One test encodes an
 * activation, checks that the params carry their strategy's discriminator, and decodes them back
 * unchanged. The other builds the command policy from a default LotPolicyConfig and checks that it
 * denies a transmitting activation but allows a staging one.
 */
package com.weldenor.trading.lot.relayclient

import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relay.ports.PolicyDecision
import com.weldenor.trading.lot.relayclient.desktop.LotPolicyConfig
import com.weldenor.trading.lot.relayclient.desktop.StrategyStatsProvider
import com.weldenor.trading.lot.relayclient.desktop.lotCommandPolicy
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.ActivateArgs
import com.weldenor.trading.lot.relayclient.model.OPENING_PUT_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.lotJson
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlin.time.Instant

class LotCommandPolicyTest {
    /**
     * A controller session holding the lot.read and lot.strategy scopes.
     */
    private val session = ControllerSessionInfo("s", ByteArray(4), "Phone", setOf("lot.read", "lot.strategy"), SuiteId.S1, Clock.System.now(), Clock.System.now())
    /**
     * A stats provider that reports no transitions today and no last transition.
     */
    private val noStats = object : StrategyStatsProvider {
        override suspend fun transitionsToday(cIdPub: ByteArray, id: StrategyId) = 0
        override suspend fun lastTransitionAt(id: StrategyId): Instant? = null
    }

    /**
     * Encodes the activation through lotJson, as it would go on the wire, and wraps it as a
     * strategy.activate request with id "1" and timestamp 0.
     */
    private fun activate(params: OpeningPutParams): CommandRequest {
        val args = lotJson.encodeToJsonElement(ActivateArgs.serializer(), ActivateArgs(OPENING_PUT_STRATEGY_ID, params)).jsonObject
        return CommandRequest("strategy.activate", "1", 0, args)
    }

    @Test
    fun paramsCarryTheirStrategyIdOnTheWire() {
        val req = activate(OpeningPutParams(AccountId("U1"), false, 2))
        // The params object carries its own strategyId discriminator, "openingPut21", inside the
        // "params" field.
        assertEquals("openingPut21", req.args["params"]!!.jsonObject["strategyId"]!!.jsonPrimitive.content)
        // Decoding the same JSON must give back params equal to the originals.
        val back = lotJson.decodeFromJsonElement(ActivateArgs.serializer(), req.args)
        assertEquals(OpeningPutParams(AccountId("U1"), false, 2), back.params)
    }

    @Test
    fun defaultBoundsRefuseTransmitAndAllowStaging() = runBlocking<Unit> {
        val policy = lotCommandPolicy(LotPolicyConfig(), noStats)
        // The two requests differ only in transmitToExchange: true must be denied and false
        // allowed.
        assertIs<PolicyDecision.Deny>(policy.check(session, activate(OpeningPutParams(AccountId("U1"), true, 2))))
        assertIs<PolicyDecision.Allow>(policy.check(session, activate(OpeningPutParams(AccountId("U1"), false, 2))))
    }
}
