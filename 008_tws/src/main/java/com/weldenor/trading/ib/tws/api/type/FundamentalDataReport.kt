package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate
import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.XmlReader
import nl.adaptivity.xmlutil.xmlStreaming

/**
 * Strukturierte Sicht auf einen Fundamental-Data-Bericht.
 *
 * @property coIds     Der Gesellschaft zugeordnete Rohwerte,
 *                     aus <CoID Type="...">Wert</CoID>.
 * @property issues    Alle Instrumente, für die Daten enthalten sind.
 */
data class FundamentalDataReport(val coIds: List<CoId>, val issues: List<Issue>) {
    /**
     * @property type  Datentyp des Wertes (Attribut "Type")
     * @property value Roher Datenwert
     */
    data class CoId(val type: String, val value: String)

    /**
     * Ein Instrument aus dem Bericht.
     *
     * @property id        XML-Attribut "ID".
     * @property type      Art des Instrumentes (Attribut "Type").
     * @property description Beschreibung (Attribut "Desc").
     * @property order     XML-Attribut "Order".
     * @property ids       Alle <IssueID>-Einträge des Instrumentes.
     * @property exchange  Die Listungsbörse. Optional.
     * @property globalListingType Der globale Listungstyp. Optional.
     * @property mostRecentSplit Der letzte Aktiensplit. Optional.
     */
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

        /**
         * @property type  Datentyp des Wertes (Attribut "Type")
         * @property text Roher Datenwert
         */
        data class IssueId(val type: String, val text: String)

        /**
         * @property code Die Börsenkennung (Attribut "Code").
         * @property country Land der Börse (Attribut "Country").
         * @property name Roher Name der Börse
         */
        data class Exchange(val code: String, val country: String, val name: String)
        data class GlobalListingType(val text: String)
        /**
         * The date comes from LocalDate.parse, so the Date attribute must be ISO form such as
         * 2020-08-31.
         */
        data class MostRecentSplit(val date: LocalDate, val factor: XBigNum)
    }

    companion object {
        /**
         * Parst einen Bericht im XML-Format in eine [FundamentalDataReport]-Struktur.
         *
         * @param data  Der rohe XML-Text des Berichts.
         */
        fun parse(data: String): FundamentalDataReport {
            // The whole tree is built before the reader is closed. The finally block closes it
            // even when reading throws.
            val reader = xmlStreaming.newReader(data)
            val root = try {
                readDocument(reader)
            } finally {
                reader.close()
            }

            // The root may be ReportSnapshot itself or a wrapper around it. Only the wrapper's
            // direct children are searched, not deeper levels.
            val snapshot = if (root.name == "ReportSnapshot") root else root.child("ReportSnapshot")

            // A missing CoIDs element aborts the whole parse. A CoIDs element without CoID
            // children gives an empty list.
            val coIds = snapshot.child("CoIDs").children("CoID").map { element ->
                CoId(type = element.attr("Type"), value = element.text)
            }

            // A missing Issues element also aborts the parse. One malformed Issue fails the entire
            // report, not just that entry.
            val issues = snapshot.child("Issues").children("Issue").map { issueElement ->
                toIssue(issueElement)
            }

            return FundamentalDataReport(coIds, issues)
        }

        /**
         * Missing ID, Type, Desc or Order attributes throw. A non-numeric Order throws
         * NumberFormatException. Exchange, GlobalListingType and MostRecentSplit become null when
         * absent.
         */
        private fun toIssue(issueElement: Element) = Issue(
            id = issueElement.attr("ID"),
            type = issueElement.attr("Type"),
            description = issueElement.attr("Desc"),
            order = issueElement.attr("Order").toInt(),
            ids = issueElement.children("IssueID").map { element ->
                Issue.IssueId(type = element.attr("Type"), text = element.text)
            },
            exchange = issueElement.childOrNull("Exchange")?.let { element ->
                Issue.Exchange(
                    code = element.attr("Code"),
                    country = element.attr("Country"),
                    name = element.text
                )
            },
            globalListingType = issueElement.childOrNull("GlobalListingType")?.let { element ->
                Issue.GlobalListingType(text = element.text)
            },
            mostRecentSplit = issueElement.childOrNull("MostRecentSplit")?.let { element ->
                Issue.MostRecentSplit(date = LocalDate.parse(element.attr("Date")), factor = element.text.toXBigNum())
            }
        )

        private class Element(
            val name: String,
            val attributes: Map<String, String>,
            val text: String,
            val children: List<Element>,
        ) {
            // Lookup is by local name only, so a namespace prefix in the XML does not matter.
            fun attr(name: String) =
                attributes[name] ?: error("Attribut $name fehlt an <${this.name}>")

            fun child(name: String) =
                childOrNull(name) ?: error("Element <$name> fehlt unter <${this.name}>")

            // If several children share the name, only the first is used and the rest are ignored.
            fun childOrNull(name: String) =
                children.firstOrNull { it.name == name }

            fun children(name: String) =
                children.filter { it.name == name }
        }

        private fun readDocument(reader: XmlReader): Element {
            while (reader.hasNext()) {
                // Events before the first start tag are skipped: the prolog, comments and
                // processing instructions.
                if (reader.next() == EventType.START_ELEMENT) {
                    return readElement(reader)
                }
            }
            error("Kein Wurzelelement im Report")
        }

        // Liest ein Element samt Kindern rekursiv ein; der gesammelte Text wird getrimmt.
        private fun readElement(reader: XmlReader): Element {
            val name = reader.localName

            // Attributes are keyed by local name. If two attributes share a local name in
            // different namespaces, associate keeps the last one.
            val attributes = (0 until reader.attributeCount).associate { index ->
                reader.getAttributeLocalName(index) to reader.getAttributeValue(index)
            }

            val text = StringBuilder()
            val children = mutableListOf<Element>()

            while (reader.hasNext()) {
                when (reader.next()) {
                    // Recursion consumes the child's whole subtree, including its end tag. Nesting
                    // depth therefore equals call-stack depth.
                    EventType.START_ELEMENT -> children += readElement(reader)
                    // Text segments from mixed content are concatenated, including whitespace
                    // between child elements. Only the final result is trimmed, so inner spacing
                    // remains.
                    EventType.TEXT, EventType.CDSECT -> text.append(reader.text)
                    // Because children consume their own end tags, this END_ELEMENT always belongs
                    // to the current element.
                    EventType.END_ELEMENT -> return Element(
                        name, attributes, text.toString().trim(), children
                    )
                    else -> Unit
                }
            }
            // Reached when the input ends inside an open element.
            error("Element <$name> ist nicht abgeschlossen")
        }
    }
}
