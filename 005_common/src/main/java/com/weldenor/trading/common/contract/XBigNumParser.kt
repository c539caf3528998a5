/*
 * Adapts a parser that yields text into one that yields an XBigNum.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import me.alllex.parsus.parser.Parser
import me.alllex.parsus.parser.ParserImpl
import me.alllex.parsus.parser.ParsingScope
import me.alllex.parsus.token.Token

internal class XBigNumParser(firstTokens: Set<Token>, private val parser: Parser<*>) : ParserImpl<XBigNum>(firstTokens = firstTokens) {
    /**
     * Runs the wrapped parser in this scope; a result that is not a String fails the cast with
     * ClassCastException.
     */
    override suspend fun ParsingScope.parse(): XBigNum = XBigNum(with(parser) { parse() } as String)
}
