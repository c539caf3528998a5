// Stand-in for the Unusual Whales API client (com.l4am.trading.unusualwhales), outside code that cannot be had here.
package com.l4am.trading.unusualwhales.model.enums

/** Kinds of security a market query can be limited to. */
enum class IssueType { COMMON_STOCK, ETF, INDEX, ADR }
