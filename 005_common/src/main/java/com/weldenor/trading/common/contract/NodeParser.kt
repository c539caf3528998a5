package com.weldenor.trading.common.contract

import me.alllex.parsus.parser.ParserImpl
import me.alllex.parsus.parser.ParsingScope
import me.alllex.parsus.parser.poll
import me.alllex.parsus.token.Token

/**
 * Parst den DSL-Body einer OrderNode:
 * - SingleLeg oder Combo Order
 * - optional gefolgt von einem Child-Block in geschweiften Klammern
 *
 * Fehlt der Contract, wird er vom Parent geerbt.
 */
internal class NodeParser(
    firstTokens: Set<Token>,
    private val parentContract: Contract?
) : ParserImpl<OrderTree.Single>(firstTokens = firstTokens) {
    override suspend fun ParsingScope.parse(): OrderTree.Single {
        // Ohne eigenen Contract wird der parentContract geerbt
        val orderFactory = OrderTextParser.simpleOrder()
        // The factory falls back to parentContract only when the order text names no contract
        // itself.
        val baseOrder = orderFactory(parentContract)

        // Erkenne, ob Single oder Combo
        val effectiveContract = when {
            // A single leg passes its own contract to the children, several legs pass the whole
            // Combo, so children inherit the effective contract rather than this node's
            // parentContract.
            baseOrder.legs.size == 1 -> baseOrder.legs.first().contract
            else -> Combo(baseOrder.legs)
        }

        // Optional Child-Block
        val hasChildren = poll(OrderTextParser.lbrace) != null
        // Without a following brace the node has no children; with one, child elements repeat
        // until the closing brace, and "{ }" gives an empty list.
        val children = if (!hasChildren) emptyList() else {
            val list = mutableListOf<OrderTree>()
            while (poll(OrderTextParser.rbrace) == null) list.add(OrderTextParser.childElement(effectiveContract)())
            list
        }

        return OrderTree.Single(baseOrder, children)
    }
}
