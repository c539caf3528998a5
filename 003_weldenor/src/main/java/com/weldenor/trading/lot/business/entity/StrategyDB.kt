package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.lot.business.entity.query.QStrategyDB

import io.ebean.DB
import io.ebean.annotation.NotNull

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.uuid.Uuid

import mu.KotlinLogging

@Entity
@Table(name = "strategy")
class StrategyDB {
    @Id
    var uuid: Uuid = Uuid.random()

    @Version
    var version: Long = 0

    @NotNull
    lateinit var name: String

    var description: String? = null

    var ident: String? = null

    @OneToMany(mappedBy = "strategy")
    lateinit var trades: MutableList<TradeDB>

    @NotNull
    var archived: Boolean = false

    @OneToOne(mappedBy = "strategy")
    var genericContainer: GenericContainerDB? = null

    companion object {
        private val logger = KotlinLogging.logger {}

        fun findByUuid(uuid: Uuid) : StrategyDB? =
            DB.find(StrategyDB::class.java, uuid)

        fun findByIdent(ident: String) : StrategyDB? =
            QStrategyDB()._ident().eq(ident).findCanonical()

        // Ebean erzwingt keine Eindeutigkeit auf ident — mehrere Zeilen mit gleichem
        // Ident sind möglich. Daher über diese Helfer auflösen.

        /** Kanonische einzelne Strategie aus einer QStrategyDB-Query (mit Warnung bei Mehrdeutigkeit). */
        fun QStrategyDB.findCanonical(): StrategyDB? {
            // All matches are loaded so duplicates can be counted, logged and ranked instead of
            // failing or picking one at random.
            val found = findList()
            if (found.size > 1) {
                logger.warn {
                    "Mehrdeutige Strategie-Abfrage: ${found.size} Treffer (${found.joinToString { "${it.name}/${it.ident}/${it.uuid}" }}) — nutze die kanonische"
                }
            }
            return canonical(found)
        }

        /**
         * Wählt unter mehreren Namens-/Ident-Treffern die kanonische aus: bevorzugt die NICHT
         * archivierte, dann diejenige mit den meisten Trades, dann deterministisch nach uuid.
         * Ein "verwaistes" Stamm-Duplikat (archiviert, keine Trades) wird damit
         * gegenüber der produktiv genutzten Strategie verdrängt statt willkürlich gewählt.
         */
        fun canonical(candidates: List<StrategyDB>): StrategyDB? = when {
            // Zero candidates give null and one is returned as is, so trade lists are only read
            // when there is a real tie.
            candidates.size <= 1 -> candidates.firstOrNull()
            else -> candidates.minWith(
                compareBy<StrategyDB> { it.archived }
                    .thenByDescending { it.trades.size }
                    .thenBy { it.uuid.toString() }
            )
        }

    }

    override fun equals(other: Any?) : Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as StrategyDB
        if (uuid != other.uuid) return false
        return true
    }

    /**
     * Hashing only uuid matches equals; the uuid is assigned at construction, so new unsaved
     * instances already compare by identity.
     */
    override fun hashCode() : Int {
        return uuid.hashCode()
    }

}
