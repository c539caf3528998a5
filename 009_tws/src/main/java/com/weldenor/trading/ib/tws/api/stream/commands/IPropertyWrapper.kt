/*
 * Exposes a record's decoded fields as a map keyed by field name.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

interface IPropertyWrapper {
    val values: Map<String, Any>
}
