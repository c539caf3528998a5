package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.common.stax.single
import com.weldenor.trading.lot.common.stax.staks
import com.weldenor.trading.lot.common.stax.startDocument
import com.weldenor.trading.lot.common.stax.tagText
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexQueryResponse
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexStatements
import java.io.InputStream

object ActivityXmlParser {
    /**
     * Parses an activity XML stream into a [FlexQueryResponse].
     */
    fun parse(inputStream: InputStream, strict: Boolean): FlexQueryResponse =
        staks(inputStream, strict) {
            defDocument(this)
        }

    /**
     * Handlers are only registered here and the document is not read yet, so the result is
     * deferred as a function and invoked once parsing has filled in the values.
     */
    private fun defDocument(compound: CompoundHandler<*>): () -> FlexQueryResponse {
        val flexQueryResponse = compound.startDocument {
            defFlexQueryResponse(this)
        }
        return { flexQueryResponse() }
    }

    private fun defFlexQueryResponse(compound: CompoundHandler<*>): () -> FlexQueryResponse {
        // Query name, type and message may be absent, so each yields null instead of failing the
        // parse.
        val queryName = compound.optional(compound.attribute("queryName"))
        val type = compound.optional(compound.attribute("type"))

        val message = compound.optional(compound.tagText("Message"))

        // Exactly one FlexStatements element is expected under the response.
        val flexStatements = compound.single("FlexStatements") {
            defFlexStatements(this)
        }

        return {
            FlexQueryResponse(
                queryName = queryName(),
                type = type(),
                message = message(),
                flexStatements = flexStatements()
            )
        }
    }

    private fun defFlexStatements(compound: CompoundHandler<*>): () -> FlexStatements {
        // The count attribute is kept as given and is not checked against the number of parsed
        // statements.
        val count = compound.optional(
            compound.attribute(
                "count"
            )
        )

        // Each FlexStatement element is added to the list in document order.
        val flexStatement =
            compound.optional(
                compound.list("FlexStatement") {
                    defFlexStatement(this)
                }
            )

        // A missing statement list is treated as empty
        return {
            FlexStatements(
                count = count(),
                flexStatement = flexStatement() ?: emptyList()
            )
        }
    }

}
