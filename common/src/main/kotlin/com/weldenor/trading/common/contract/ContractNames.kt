package com.weldenor.trading.common.contract

/** Exchange ticker of an underlying, e.g. "AAPL" or a future's root plus month code and year. */
typealias TickerSymbol = String

/** Three-letter currency code, e.g. "USD". */
typealias Currency = String

/** Symbol of a contract in this library's text form (see [Contract.symbol]). */
typealias Symbol = String

/** Text searched for among the underlyings (ticker or part of a name). */
typealias SearchKey = String

/** Older name of [Right] (call or put). */
typealias OptionType = Right
