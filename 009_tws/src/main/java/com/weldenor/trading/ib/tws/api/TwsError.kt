/*
 * Throwable error with a code and message that is also a TwsMessage; the text is not passed to
 * RuntimeException, so its message stays null.
 */
package com.weldenor.trading.ib.tws.api

open class TwsError internal constructor(
	val errorCode: Int,
	val errorMessage: String
) : RuntimeException(),
	TwsMessage {

	override fun toString(): String =
		"TwsError(errorCode = $errorCode, errorMessage = \"$errorMessage\")"
}
