/*
 * Kind of extremum, written to CSV and parsed back by constant name.
 */
package com.weldenor.trading.common.contract.indicator

enum class ExtremaType {
    HIGH,
    LOW
}
