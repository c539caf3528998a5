package com.weldenor.trading.common

import com.weldenor.trading.common.contract.Right
import kotlin.test.Test
import kotlin.test.assertEquals

class BlackScholesTest {
	// Reference values: S = K = 100, r = 5 %, sigma = 20 %, one year.
	@Test
	fun `prices a call and a put and recovers the volatility`() {
		assertEquals(10.4506, preisCall(100.0, 0.05, 0.2, 1.0, 100.0), 1e-4)
		// Put-call parity holds: 10.4506 - 5.5735 = 4.8771 = 100 - 100·e^-0.05.
		assertEquals(5.5735, preisPut(100.0, 0.05, 0.2, 1.0, 100.0), 1e-4)
		// Feeding the reference prices back must return sigma 0.2; the looser tolerance allows for
		// the prices being rounded to four decimals.
		assertEquals(0.2, vola(100.0, 100.0, 0.05, 10.4506, 1.0, Right.CALL), 1e-3)
		assertEquals(0.2, vola(100.0, 100.0, 0.05, 5.5735, 1.0, Right.PUT), 1e-3)
	}

	// Same reference: d1 = 0.35, d2 = 0.15; theta is per calendar day (yearly value / 365).
	@Test
	fun `greeks delta and theta of a call and a put`() {
		assertEquals(0.6368, delta(100.0, 100.0, 0.05, 0.2, 1.0, Right.CALL), 1e-4)
		// A put's delta is the call's minus one: 0.6368 - 1 = -0.3632.
		assertEquals(-0.3632, delta(100.0, 100.0, 0.05, 0.2, 1.0, Right.PUT), 1e-4)
		assertEquals(-6.4140 / 365, theta(100.0, 100.0, 0.05, 0.2, 1.0, Right.CALL), 1e-5)
		assertEquals(-1.6579 / 365, theta(100.0, 100.0, 0.05, 0.2, 1.0, Right.PUT), 1e-5)
	}

	// At expiry (no time left) an option is worth its intrinsic value and a call's delta is 1 in the money, 0 out of it.
	@Test
	fun `at expiry prices are intrinsic values and deltas follow moneyness`() {
		assertEquals(10.0, preisCall(110.0, 0.05, 0.2, 0.0, 100.0), 1e-9)
		// A put whose strike is below the spot expires worthless.
		assertEquals(0.0, preisPut(110.0, 0.05, 0.2, 0.0, 100.0), 1e-9)
		assertEquals(10.0, preisPut(90.0, 0.05, 0.2, 0.0, 100.0), 1e-9)
		assertEquals(1.0, delta(110.0, 100.0, 0.05, 0.2, 0.0, Right.CALL), 1e-9)
		assertEquals(0.0, delta(90.0, 100.0, 0.05, 0.2, 0.0, Right.CALL), 1e-9)
	}
}
