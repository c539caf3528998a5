package com.weldenor.trading.common

import com.weldenor.trading.common.contract.Right
import kotlin.test.Test
import kotlin.test.assertEquals

class BlackScholesTest {
	// Reference values: S = K = 100, r = 5 %, sigma = 20 %, one year.
	@Test
	fun `prices a call and a put and recovers the volatility`() {
		assertEquals(10.4506, preisCall(100.0, 0.05, 0.2, 1.0, 100.0), 1e-4)
		assertEquals(5.5735, preisPut(100.0, 0.05, 0.2, 1.0, 100.0), 1e-4)
		assertEquals(0.2, vola(100.0, 100.0, 0.05, 10.4506, 1.0, Right.CALL), 1e-3)
	}
}
