package com.weldenor.trading.common.contract

import me.alllex.parsus.parser.Parser
import me.alllex.parsus.parser.ParserImpl
import me.alllex.parsus.parser.ParsingScope
import me.alllex.parsus.token.Token
import me.alllex.parsus.token.TokenMatch

/**
 * Wraps a token-match parser so grammar rules receive the matched text instead of the TokenMatch.
 */
class TokenTextParser(firstTokens: Set<Token>, private val parser: Parser<TokenMatch>) : ParserImpl<String>(firstTokens = firstTokens) {
    override suspend fun ParsingScope.parse(): String {
        // Run the wrapped parser directly in this scope and map its match to the matched text
        val it = with(parser) { parse() }
        // Only the text is kept; match position is dropped.
        return it.text
    }
}
