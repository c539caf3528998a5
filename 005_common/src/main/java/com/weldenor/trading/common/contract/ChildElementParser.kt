package com.weldenor.trading.common.contract

import me.alllex.parsus.parser.ParserImpl
import me.alllex.parsus.parser.ParsingScope
import me.alllex.parsus.parser.poll
import me.alllex.parsus.token.Token

/**
 * Parst ein Child-Element:
 * - oder1 { oder2 { market DAX 1 } market DAX 2 }
 * - market DAX 3 (einzelnes Child)
 * - oca { ... }
 *
 * Erbt den Parent-Contract von der umschließenden Node.
 */
internal class ChildElementParser(
    firstTokens: Set<Token>,
    private val parentContract: Contract?
) : ParserImpl<OrderTree>(firstTokens = firstTokens) {
    /**
     * An oca block and a plain node both inherit parentContract; the oca keyword is only an
     * optional prefix, so without it exactly one node is parsed.
     */
    override suspend fun ParsingScope.parse(): OrderTree {
        val hasOca = poll(OrderTextParser.ocaKw) != null
        return if (!hasOca) {
            OrderTextParser.nodeParser(parentContract)()
        } else {
            OrderTextParser.lbrace()
            val children = mutableListOf<OrderTree>()
            // Loops until the closing brace, so "oca { }" yields an empty OcaGroup; a missing
            // brace ends in a parse error.
            while (poll(OrderTextParser.rbrace) == null) children.add(OrderTextParser.nodeParser(parentContract)())
            OrderTree.OcaGroup(children)
        }
    }
}
