/*
 * Shows the software's German license terms as a read-only settings view that scrolls vertically.
 * The scroll pane holds a single MigLayout pane built through the project's DSL. Each heading and
 * clause is added as its own text flow with the "wrap" constraint, so each one starts a new row
 * and the text reads top to bottom in the order it is added. Three style classes separate the
 * title, the section headings and the numbered clauses, and a final growing region takes any spare
 * height. Nothing is read or changed at runtime: the text is fixed when the pane is constructed.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addTextFlow
import com.weldenor.trading.lot.app.javafx.dsl.migPane

import javafx.scene.control.ScrollPane

/**
 * All setup happens in the initializer, so each instance builds its own content tree and needs
 * nothing from callers beyond being placed in a scene.
 */
class LicensePane: ScrollPane() {

    init {
        // Fitting to width makes the content as wide as the viewport, so the text flows wrap at
        // the visible width instead of widening the pane. That is why the horizontal bar can be
        // switched off without hiding any text.
        isFitToWidth = true
        // Fitting to height stretches short content to the viewport height, which lets the
        // trailing growing region fill the gap below the last clause.
        isFitToHeight = true
        hbarPolicy = ScrollBarPolicy.NEVER
        // A vertical bar appears only when the clauses together are taller than the viewport.
        vbarPolicy = ScrollBarPolicy.AS_NEEDED
        // The "fill" string passed to migPane is a MigLayout constraint that lets the grid take
        // all the space the scroll pane gives it.
        content = migPane("fill") {
            // The leading slash makes this a resource path from the classpath root, so license.css
            // must be packaged at exactly that location for the style classes below to take
            // effect.
            stylesheets.add("/com/weldenor/trading/lot/app/style/view/license.css")
            // The "detail" class sits on the container, so rules in the stylesheet can limit the
            // heading and clause styles to this view.
            styleClass += "detail"

            // Title row with the "heading2" class. As with every row here, "wrap" ends the row
            // after this component, so the next flow starts on a new line.
            addTextFlow("Lizenzvereinbarung", "wrap") { styleClass += "heading2" }

            // Section headings use the "paragraph" class, and the clauses beneath them use
            // "absatz". Renaming either class here requires matching selectors in the stylesheet,
            // or the rows lose their styling.
            addTextFlow("§ 1 – Gegenstand der Vereinbarung", "wrap").apply { styleClass += "paragraph" }

            // Each clause is one text flow holding a single string, so a long clause wraps inside
            // its own row rather than spilling into the next.
            addTextFlow("(1) Software-Suite „Lab of Trades“ und alle darin enthaltenen Module (wie Argon), die von Sample Distribution Ltd., Dubai (Vereinigte Arabische Emirate), vertrieben wird.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Die Software wurde von Devhaus Alpha Ltd., Prag / Devhaus Beta Ltd. (Prag) entwickelt.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(3) Sample Distribution Ltd. agiert als Lizenzgeber und Vertriebspartner im Rahmen von Ausbildungs- und Abonnementmodellen.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(4) Lab of Trades und die enthalten Module dient der halbautomatisiert und automatisierten Übermittlung von Handelsorders an die Interactive Brokers Trader Workstation (TWS).", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(5) Es werden keine individuellen Anlageempfehlungen, Finanzdienstleistungen oder Portfolioverwaltungen erbracht.", "wrap").apply { styleClass += "absatz" }

            // Sections appear on screen in the order they are added here and are numbered only
            // inside their strings. Inserting a section therefore means renumbering every later
            // heading by hand.
            addTextFlow("§ 2 – Nutzerpflichten", "wrap").apply { styleClass += "paragraph" }

            addTextFlow("(1) Die Verwendung der zur Verfügung gestellten Strategien, so wie die Parametrisierung undKonfiguration erfolgt durch den Nutzer eigenverantwortlicht.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Er trägt die alleinige Verantwortung für alle durch die Software generierten Orders und deren finanzielle Folgen.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(3) Offene Positionen, übermittelte Orders und Systemfunktionen sind regelmäßig zu überwachen.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(4) Etwaige Beispiel- oder Standardparameter dienen ausschließlich der Veranschaulichung und stellen keine Empfehlung dar.", "wrap").apply { styleClass += "absatz" }

            addTextFlow("§ 3 – Risiko- und Haftungsausschluss", "wrap").apply { styleClass += "paragraph" }

            addTextFlow("(1) Der Handel mit Optionen, Futures und anderen Derivaten ist spekulativ und kann zum Totalverlust des eingesetzten Kapitals führen.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Die Nutzung der Software erfolgt auf eigene Gefahr.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(3) Sample Distribution Ltd. haftet nicht für Verluste, entgangenen Gewinn oder Folgeschäden.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(4) Die Software ist von Systemen Dritter abhängig (u. a. IBKR TWS, Internetverbindung, Datenfeeds). Für deren Verfügbarkeit oder Funktionsfähigkeit wird keine Gewähr übernommen.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(5) Sample Distribution Ltd. übernimmt keine Haftung für Programmfehler, Server- oder Codefehler, Serverausfälle, Infrastruktur Ausfälle.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(6) Eine Haftung für mittelbare Schäden, entgangene Gewinne oder Datenverluste ist ausgeschlossen, soweit gesetzlich zulässig.", "wrap").apply { styleClass += "absatz" }

            addTextFlow("§ 4 – Lizenz & Nutzung", "wrap").apply { styleClass += "paragraph" }

            addTextFlow("(1) Mit Erwerb oder Freischaltung erhält der Nutzer ein einfaches, nicht übertragbares, zeitlich begrenztes, örtlich unbegrenztes Nutzungsrecht an der Software Lab of Trades und an den jeweils lizenzierten Modulen.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Jeder Lizenzschlüssel wird personenbezogen ausgegeben und darf ausschließlich vom registrierten Nutzer verwendet werden. Jede Lizenz der Software berechtigt zur gleichzeitigen Nutzung maximal auf einer Instanz.", "wrap").apply { styleClass += "absatz" }
            // This row has no number of its own and carries the same clause class, so it reads as
            // a continuation of clause (2) above it.
            addTextFlow("Die Weitergabe, Vervielfältigung oder öffentliche Zugänglichmachung des Schlüssels ist untersagt. Bei Verdacht auf Mehrfachnutzung oder unautorisierte Weitergabe behält sich Sample Distribution Ltd. das Recht vor, die Lizenz ohne Erstattungsanspruch zu sperren. Der Nutzer ist verpflichtet, seine Zugangsdaten sicher aufzubewahren und Missbrauch zu verhindern.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(3) Reverse Engineering, Dekompilierung oder Modifikation der Software sind unzulässig.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(4) Bei Verstößen gegen diese Bestimmungen kann die Lizenz ohne Erstattungsanspruch gesperrt oder entzogen werden.", "wrap").apply { styleClass += "absatz" }

            addTextFlow("§ 5 – Laufzeit, Abonnement & Beendigung", "wrap").apply { styleClass += "paragraph" }

            addTextFlow("(1) Die Nutzung von Lab of Trades erfolgt wahlweise im Monats- oder Jahresabonnement, das über Sample Distribution Ltd. abgeschlossen wird.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Das Abonnement verlängert sich automatisch um den gebuchten Zeitraum (Monat / Jahr), sofern es nicht mit einer Frist von 14 Tagen zum Laufzeitende gekündigt wird.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(3) Sample Distribution Ltd. behält sich das Recht vor, Updates, Funktionsanpassungen oder Schnittstellenänderungen bereitzustellen, sofern dies dem technischen Fortschritt oder der Sicherheit dient.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(4) Der Funktionsumfang von Lab of Trades kann durch technische oder rechtliche Rahmenbedingungen der TWS-API oder der Entwicklerfirmen begrenzt sein.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(5) Nach Kündigung oder Ablauf des Abos erlischt das Nutzungsrecht; lokale Installationen dürfen nicht weiterverwendet werden.", "wrap").apply { styleClass += "absatz" }

            addTextFlow("§ 6 – Urheberrechte & Drittentwickler", "wrap").apply { styleClass += "paragraph" }

            addTextFlow("(1) Alle Urheber-, Patent- und Markenrechte an Lab of Trades verbleiben bei Devhaus Alpha Ltd. / Devhaus Beta Ltd.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Sample Distribution Ltd. ist berechtigt, Unterlizenzen von Lab of Trades zu vertreiben und zu lizenzieren.", "wrap").apply { styleClass += "absatz" }

            addTextFlow("§ 7 – Anwendbares Recht & Gerichtsstand", "wrap").apply { styleClass += "paragraph" }

            addTextFlow("(1) Es gilt das Recht der Vereinigten Arabischen Emirate (insbesondere DIFC Law).", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Bei Verbrauchern innerhalb der EU gelten zwingende Verbraucherschutzbestimmungen ihres Wohnsitzstaats.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(3) Gerichtsstand für Unternehmer ist Dubai, VAE.", "wrap").apply { styleClass += "absatz" }

            addTextFlow("§ 8 – Verwendung vordefinierter Handelslogiken", "wrap").apply { styleClass += "paragraph" }

            addTextFlow("(1) Lab of Trades verwendet vordefinierte Handelslogiken, die von Sample Distribution Ltd. bereitgestellt werden. Diese Logiken dienen ausschließlich der technischen Ausführung und sind nicht individuell auf den Nutzer abgestimmt.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(2) Die bereitgestellten Logiken stellen keine Anlageberatung, Empfehlung oder Aufforderung zum Handel dar. Sie sind generische Module, die der Nutzer eigenverantwortlich verwenden kann.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(3) Der Nutzer erkennt an, dass die Verwendung dieser Logiken auf eigenes Risiko erfolgt. Sample Distribution Ltd. übernimmt keine Haftung für deren Eignung, Funktionalität oder Ergebnisse.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(4) Während der Teilnahme an der Optionshandels-Ausbildung können vordefinierte Strategiemodule zu Demonstrations- und Ausbildungszwecken eingesetzt werden. Diese Module dienen ausschließlich der Schulung und dürfen nur nach eigenem Ermessen im Live-Handel verwendet werden.", "wrap").apply { styleClass += "absatz" }
            addTextFlow("(5) Nach Abschluss der Ausbildung oder bei Nutzung außerhalb des Ausbildungsrahmens bestätigt der Nutzer durch die Aktivierung der Software ausdrücklich, dass er die vordefinierten Logiken eigenverantwortlich anwendet und sämtliche resultierenden Handelsentscheidungen selbst trifft.", "wrap").apply { styleClass += "absatz" }

            // An empty region with "growy, pushy" closes the grid. In MigLayout, growy lets the
            // region grow vertically and pushy makes its row claim the leftover height, so the
            // text stays packed at the top when the viewport is taller than the content.
            addRegion("growy, pushy")

        }
    }

}
