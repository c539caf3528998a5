/*
 * Lists the supported connection types, each overriding toString to return a display label instead
 * of the constant name.
 */
package com.weldenor.trading.lot.business.entity

enum class ConnectionTypeDB {
    IB_TWS {
        override fun toString(): String {
            return "Interactive Brokers TWS"
        }
    },
    RITHMIC {
        override fun toString(): String {
            return "Rithmic"
        }
    },
    TASTY {
        override fun toString(): String {
            return "Tastytrade"
        }
    };
}
