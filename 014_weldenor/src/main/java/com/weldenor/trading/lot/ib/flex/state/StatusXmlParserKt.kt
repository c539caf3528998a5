/*
 * Runs the status parser on a local file and discards the result.
 */
package com.weldenor.trading.lot.ib.flex.state

import java.io.File
import java.io.FileInputStream

fun main() {
    StatusXmlParser.parse(FileInputStream(File("journal/data/status.xml")))
}
