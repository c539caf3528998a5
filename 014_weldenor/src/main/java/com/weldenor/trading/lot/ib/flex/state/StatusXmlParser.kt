/*
 * Parses a Flex status XML stream into a FlexStatusResponse with the staks builder. Nested scopes
 * register handlers for the document, the FlexStatementResponse element, its timestamp attribute
 * and child tags, and each scope returns a lambda. The outer lambdas call the inner ones, so
 * values are read only after the element has been consumed.
 */
package com.weldenor.trading.lot.ib.flex.state

import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.single
import com.weldenor.trading.lot.common.stax.staks
import com.weldenor.trading.lot.common.stax.startDocument
import com.weldenor.trading.lot.common.stax.tagText
import com.weldenor.trading.lot.ib.flex.activity.optional

import java.io.InputStream

object StatusXmlParser {
    fun parse(inputStream: InputStream) = staks(inputStream, false) {
        val startDocumentHandler = startDocument {
            val flexStatementResponse = single("FlexStatementResponse") {
                val timestamp = attribute("timestamp")
                val status = tagText("Status")
                // These four tags are wrapped in optional to match the nullable fields; Status and
                // timestamp are not.
                val referenceCode = optional(tagText("ReferenceCode"))
                val url = optional(tagText("Url"))
                val errorCode = optional(tagText("ErrorCode"))
                val errorMessage = optional(tagText("ErrorMessage"))
                // Handlers are registered first; values are read once the element has been consumed
                return@single {
                    FlexStatusResponse(
                        timestamp = timestamp(),
                        status = status(),
                        referenceCode = referenceCode(),
                        url = url(),
                        errorCode = errorCode(),
                        errorMessage = errorMessage(),
                    )
                }
            }
            return@startDocument { flexStatementResponse() }
        }
        // Calling the handler chain builds the FlexStatusResponse, which becomes parse's return
        // value.
        return@staks { startDocumentHandler() }
    }
}
