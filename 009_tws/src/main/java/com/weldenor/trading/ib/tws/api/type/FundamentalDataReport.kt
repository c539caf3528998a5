/*
 * Turns a fundamental-data XML snapshot into immutable data classes using the kxml staks DSL.
 * parse reads the ReportSnapshot element, collects company IDs from CoIDs and hands issue reading
 * to parseIssues within the same StaksContext. Each list block yields one value per matching
 * element, and first() keeps the first collected value, throwing NoSuchElementException when there
 * is none. Optional single children of an issue come through firstOrNull, so an absent one leaves
 * that property null.
 */
package com.weldenor.trading.ib.tws.api.type

import com.github.asm0dey.kxml.StaksContext
import com.github.asm0dey.kxml.staks
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import kotlinx.datetime.LocalDate

data class FundamentalDataReport(
    val coIds: List<CoId>,
    val issues: List<Issue>,
) {
    data class CoId(val type: String, val value: String)

    data class Issue(
        val id: String,
        val type: String,
        val description: String,
        val order: Int,
        val ids: List<IssueId>,
        val exchange: Exchange?,
        val globalListingType: GlobalListingType?,
        val mostRecentSplit: MostRecentSplit?,
    ) {
        data class IssueId(val type: String, val text: String)
        data class Exchange(val code: String, val country: String, val name: String)
        data class GlobalListingType(val text: String)
        /**
         * The date is ISO text parsed by LocalDate.parse, and factor holds the element's text
         * converted with toXBigNum.
         */
        data class MostRecentSplit(val date: LocalDate, val factor: XBigNum)
    }

    companion object {
        /**
         * Declared as a StaksContext extension so it can run inside parse's ReportSnapshot block
         * and share that streaming context.
         */
        private suspend fun StaksContext.parseIssues(): List<Issue> {
            return list("Issues") {
                list("Issue") {
                    val id = attribute("Issue", "ID").string()
                    val type = attribute("Issue", "Type").string()
                    val description = attribute("Issue", "Desc").string()
                    // int() converts the Order attribute, so the attribute must hold integer text.
                    val order = attribute("Issue", "Order").int()
                    val ids = list("IssueID") {
                        val type = attribute("IssueID", "Type").string()
                        val text = text().string()
                        IssueId(type, text)
                    }
                    val exchanges = list("Exchange") {
                        val code = attribute("Exchange", "Code").string()
                        val country = attribute("Exchange", "Country").string()
                        val name = text().string()
                        Exchange(code, country, name)
                    }
                    val globalListingTypes = list("GlobalListingType") {
                        val typeText = text().string()
                        GlobalListingType(typeText)
                    }
                    val mostRecentSplits = list("MostRecentSplit") {
                        // LocalDate.parse accepts only ISO dates such as 2020-08-31, and any other
                        // format throws while parsing.
                        val date = LocalDate.parse(attribute("MostRecentSplit", "Date").string())
                        MostRecentSplit(date, text().string().toXBigNum())
                    }
                    // Exchange, listing type and split are single-valued per issue: of two
                    // Exchange children only the first is kept, and with none the property is
                    // null.
                    Issue(
                        id = id,
                        type = type,
                        description = description,
                        order = order,
                        ids = ids,
                        exchange = exchanges.firstOrNull(),
                        globalListingType = globalListingTypes.firstOrNull(),
                        mostRecentSplit = mostRecentSplits.firstOrNull()
                    )
                }
            }.first()
        }

        /**
         * Suspends because staks does, and only the first ReportSnapshot becomes the result.
         */
        suspend fun parse(data: String): FundamentalDataReport {
            return data.staks {
                list("ReportSnapshot") {
                    val coIds = list("CoIDs") {
                        list("CoID") {
                            val type = attribute("CoID", "Type").string()
                            val id = text().string()
                            CoId(type, id)
                        }
                    }.first()
                    val issues: List<Issue> = parseIssues()
                    FundamentalDataReport(coIds, issues)
                }.first()
            }
        }
    }
}
