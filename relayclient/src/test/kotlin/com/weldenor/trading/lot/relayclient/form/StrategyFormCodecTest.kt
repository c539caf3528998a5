/*
 * Checks that StrategyFormCodec fills the EGS form's scale factor from the capital in the
 * description's default parameters.
 */
package com.weldenor.trading.lot.relayclient.form

import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.AccountRef
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.EgsOptions
import com.weldenor.trading.lot.relayclient.model.EgsParams
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class StrategyFormCodecTest {
    private val account = AccountId("U1234567")

    @Test
    fun `the EGS form is seeded with the remembered capital`() {
        // The defaults hold capital 50000, and the options offer one account and a default capital
        // of 100000. The test reads only the "scaleFactor" entry of the seeded form.
        val description = StrategyDescription<StrategyParams, StrategyOptions>(
            defaults = EgsParams(account, Decimal("50000"), transmitToExchange = false),
            options = EgsOptions(
                listOf(AccountRef(account, "Depot")),
                defaultCapital = Decimal("100000"),
                asOf = Instant.parse("2026-01-05T15:00:00Z"),
            ),
        )

        // 50000 against the base capital of 100000
        assertEquals("0.5", StrategyFormCodec.defaults(description)?.get("scaleFactor"))
    }
}
