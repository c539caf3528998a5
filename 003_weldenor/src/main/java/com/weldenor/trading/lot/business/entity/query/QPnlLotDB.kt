package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.PnlLotDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

/**
 * Query bean for Query Entity [PnlLotDB]
 *
 * THIS IS A GENERATED OBJECT, DO NOT MODIFY THIS CLASS.
 */
@TypeQueryBean("v1")
@Generated("io.ebean.querybean.kotlin-generator")
@AlreadyEnhancedMarker
class QPnlLotDB : QueryBean<PnlLotDB, QPnlLotDB> {
    var uuid: PScalarComparable<QPnlLotDB, Uuid>
        get() = this._uuid()
        set(value) {
            this.uuidField = value
        }
    private var uuidField : PScalarComparable<QPnlLotDB, Uuid>? = null

    var version: PLong<QPnlLotDB>
        get() = this._version()
        set(value) {
            this.versionField = value
        }
    private var versionField : PLong<QPnlLotDB>? = null

    var trade: QTradeDB.AssocOne<QPnlLotDB>
        get() = this._trade()
        set(value) {
            this.tradeField = value
        }
    private var tradeField : QTradeDB.AssocOne<QPnlLotDB>? = null

    var account: QAccountDB.AssocOne<QPnlLotDB>
        get() = this._account()
        set(value) {
            this.accountField = value
        }
    private var accountField : QAccountDB.AssocOne<QPnlLotDB>? = null

    var symbol: PString<QPnlLotDB>
        get() = this._symbol()
        set(value) {
            this.symbolField = value
        }
    private var symbolField : PString<QPnlLotDB>? = null

    var currency: PString<QPnlLotDB>
        get() = this._currency()
        set(value) {
            this.currencyField = value
        }
    private var currencyField : PString<QPnlLotDB>? = null

    var multiplier: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._multiplier()
        set(value) {
            this.multiplierField = value
        }
    private var multiplierField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var quantity: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._quantity()
        set(value) {
            this.quantityField = value
        }
    private var quantityField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var entryExecution: QExecutionDB.AssocOne<QPnlLotDB>
        get() = this._entryExecution()
        set(value) {
            this.entryExecutionField = value
        }
    private var entryExecutionField : QExecutionDB.AssocOne<QPnlLotDB>? = null

    var entryTimestamp: PScalarComparable<QPnlLotDB, Instant>
        get() = this._entryTimestamp()
        set(value) {
            this.entryTimestampField = value
        }
    private var entryTimestampField : PScalarComparable<QPnlLotDB, Instant>? = null

    var entryDay: PScalarComparable<QPnlLotDB, LocalDate>
        get() = this._entryDay()
        set(value) {
            this.entryDayField = value
        }
    private var entryDayField : PScalarComparable<QPnlLotDB, LocalDate>? = null

    var entryPrice: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._entryPrice()
        set(value) {
            this.entryPriceField = value
        }
    private var entryPriceField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var exitExecution: QExecutionDB.AssocOne<QPnlLotDB>
        get() = this._exitExecution()
        set(value) {
            this.exitExecutionField = value
        }
    private var exitExecutionField : QExecutionDB.AssocOne<QPnlLotDB>? = null

    var exitTimestamp: PScalarComparable<QPnlLotDB, Instant>
        get() = this._exitTimestamp()
        set(value) {
            this.exitTimestampField = value
        }
    private var exitTimestampField : PScalarComparable<QPnlLotDB, Instant>? = null

    var exitDay: PScalarComparable<QPnlLotDB, LocalDate>
        get() = this._exitDay()
        set(value) {
            this.exitDayField = value
        }
    private var exitDayField : PScalarComparable<QPnlLotDB, LocalDate>? = null

    var exitPrice: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._exitPrice()
        set(value) {
            this.exitPriceField = value
        }
    private var exitPriceField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var pnl: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._pnl()
        set(value) {
            this.pnlField = value
        }
    private var pnlField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var commissionEntry: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._commissionEntry()
        set(value) {
            this.commissionEntryField = value
        }
    private var commissionEntryField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var commissionEntryCurrency: PString<QPnlLotDB>
        get() = this._commissionEntryCurrency()
        set(value) {
            this.commissionEntryCurrencyField = value
        }
    private var commissionEntryCurrencyField : PString<QPnlLotDB>? = null

    var commissionExit: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._commissionExit()
        set(value) {
            this.commissionExitField = value
        }
    private var commissionExitField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var commissionExitCurrency: PString<QPnlLotDB>
        get() = this._commissionExitCurrency()
        set(value) {
            this.commissionExitCurrencyField = value
        }
    private var commissionExitCurrencyField : PString<QPnlLotDB>? = null

    var settlementEntry: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._settlementEntry()
        set(value) {
            this.settlementEntryField = value
        }
    private var settlementEntryField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var settlementExit: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._settlementExit()
        set(value) {
            this.settlementExitField = value
        }
    private var settlementExitField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var systemCurrency: PString<QPnlLotDB>
        get() = this._systemCurrency()
        set(value) {
            this.systemCurrencyField = value
        }
    private var systemCurrencyField : PString<QPnlLotDB>? = null

    var fxPnl: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._fxPnl()
        set(value) {
            this.fxPnlField = value
        }
    private var fxPnlField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var fxCommissionEntry: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._fxCommissionEntry()
        set(value) {
            this.fxCommissionEntryField = value
        }
    private var fxCommissionEntryField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var fxCommissionExit: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._fxCommissionExit()
        set(value) {
            this.fxCommissionExitField = value
        }
    private var fxCommissionExitField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var fxSettlementEntry: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._fxSettlementEntry()
        set(value) {
            this.fxSettlementEntryField = value
        }
    private var fxSettlementEntryField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    var fxSettlementExit: PScalarComparable<QPnlLotDB, XBigNum>
        get() = this._fxSettlementExit()
        set(value) {
            this.fxSettlementExitField = value
        }
    private var fxSettlementExitField : PScalarComparable<QPnlLotDB, XBigNum>? = null

    /**
     * Construct with full default constraints.
     */
    constructor() : super(PnlLotDB::class.java)

    /**
     * Construct using the given database.
     */
    constructor(database: Database) : super(PnlLotDB::class.java, database)


    /**
     * Construct as an alias.
     */
    private constructor(alias: Boolean) : super(alias) {
        this.uuid = PScalarComparable("uuid", this)
        this.version = PLong("version", this)
        this.trade = QTradeDB.AssocOne("trade", this)
        this.account = QAccountDB.AssocOne("account", this)
        this.symbol = PString("symbol", this)
        this.currency = PString("currency", this)
        this.multiplier = PScalarComparable("multiplier", this)
        this.quantity = PScalarComparable("quantity", this)
        this.entryExecution = QExecutionDB.AssocOne("entryExecution", this)
        this.entryTimestamp = PScalarComparable("entryTimestamp", this)
        this.entryDay = PScalarComparable("entryDay", this)
        this.entryPrice = PScalarComparable("entryPrice", this)
        this.exitExecution = QExecutionDB.AssocOne("exitExecution", this)
        this.exitTimestamp = PScalarComparable("exitTimestamp", this)
        this.exitDay = PScalarComparable("exitDay", this)
        this.exitPrice = PScalarComparable("exitPrice", this)
        this.pnl = PScalarComparable("pnl", this)
        this.commissionEntry = PScalarComparable("commissionEntry", this)
        this.commissionEntryCurrency = PString("commissionEntryCurrency", this)
        this.commissionExit = PScalarComparable("commissionExit", this)
        this.commissionExitCurrency = PString("commissionExitCurrency", this)
        this.settlementEntry = PScalarComparable("settlementEntry", this)
        this.settlementExit = PScalarComparable("settlementExit", this)
        this.systemCurrency = PString("systemCurrency", this)
        this.fxPnl = PScalarComparable("fxPnl", this)
        this.fxCommissionEntry = PScalarComparable("fxCommissionEntry", this)
        this.fxCommissionExit = PScalarComparable("fxCommissionExit", this)
        this.fxSettlementEntry = PScalarComparable("fxSettlementEntry", this)
        this.fxSettlementExit = PScalarComparable("fxSettlementExit", this)
    }

    /**
     * Construct for a FetchGroup.
     */
    private constructor(fetchGroupQuery: Query<PnlLotDB>) : super(fetchGroupQuery)

    /**
     * Construct for a filterMany() query.
     */
    private constructor(filter: ExpressionList<PnlLotDB>) : super(filter)

    override fun copy(): QPnlLotDB {
        val builder = this.query().copy()
        return QPnlLotDB(builder)
    }
/**
 * Property accessors that create each property lazily on first use.
 */
fun _uuid(): PScalarComparable<QPnlLotDB, Uuid> {
    if (this.uuidField == null) {
        this.uuidField = PScalarComparable("uuid", this)
    }
    return uuidField!!
}

fun _version(): PLong<QPnlLotDB> {
    if (this.versionField == null) {
        this.versionField = PLong("version", this)
    }
    return versionField!!
}

fun _trade(): QTradeDB.AssocOne<QPnlLotDB> {
    if (this.tradeField == null) {
        this.tradeField = QTradeDB.AssocOne("trade", this)
    }
    return tradeField!!
}

fun _account(): QAccountDB.AssocOne<QPnlLotDB> {
    if (this.accountField == null) {
        this.accountField = QAccountDB.AssocOne("account", this)
    }
    return accountField!!
}

fun _symbol(): PString<QPnlLotDB> {
    if (this.symbolField == null) {
        this.symbolField = PString("symbol", this)
    }
    return symbolField!!
}

fun _currency(): PString<QPnlLotDB> {
    if (this.currencyField == null) {
        this.currencyField = PString("currency", this)
    }
    return currencyField!!
}

fun _multiplier(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.multiplierField == null) {
        this.multiplierField = PScalarComparable("multiplier", this)
    }
    return multiplierField!!
}

fun _quantity(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.quantityField == null) {
        this.quantityField = PScalarComparable("quantity", this)
    }
    return quantityField!!
}

fun _entryExecution(): QExecutionDB.AssocOne<QPnlLotDB> {
    if (this.entryExecutionField == null) {
        this.entryExecutionField = QExecutionDB.AssocOne("entryExecution", this)
    }
    return entryExecutionField!!
}

fun _entryTimestamp(): PScalarComparable<QPnlLotDB, Instant> {
    if (this.entryTimestampField == null) {
        this.entryTimestampField = PScalarComparable("entryTimestamp", this)
    }
    return entryTimestampField!!
}

fun _entryDay(): PScalarComparable<QPnlLotDB, LocalDate> {
    if (this.entryDayField == null) {
        this.entryDayField = PScalarComparable("entryDay", this)
    }
    return entryDayField!!
}

fun _entryPrice(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.entryPriceField == null) {
        this.entryPriceField = PScalarComparable("entryPrice", this)
    }
    return entryPriceField!!
}

fun _exitExecution(): QExecutionDB.AssocOne<QPnlLotDB> {
    if (this.exitExecutionField == null) {
        this.exitExecutionField = QExecutionDB.AssocOne("exitExecution", this)
    }
    return exitExecutionField!!
}

fun _exitTimestamp(): PScalarComparable<QPnlLotDB, Instant> {
    if (this.exitTimestampField == null) {
        this.exitTimestampField = PScalarComparable("exitTimestamp", this)
    }
    return exitTimestampField!!
}

fun _exitDay(): PScalarComparable<QPnlLotDB, LocalDate> {
    if (this.exitDayField == null) {
        this.exitDayField = PScalarComparable("exitDay", this)
    }
    return exitDayField!!
}

fun _exitPrice(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.exitPriceField == null) {
        this.exitPriceField = PScalarComparable("exitPrice", this)
    }
    return exitPriceField!!
}

fun _pnl(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.pnlField == null) {
        this.pnlField = PScalarComparable("pnl", this)
    }
    return pnlField!!
}

fun _commissionEntry(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.commissionEntryField == null) {
        this.commissionEntryField = PScalarComparable("commissionEntry", this)
    }
    return commissionEntryField!!
}

fun _commissionEntryCurrency(): PString<QPnlLotDB> {
    if (this.commissionEntryCurrencyField == null) {
        this.commissionEntryCurrencyField = PString("commissionEntryCurrency", this)
    }
    return commissionEntryCurrencyField!!
}

fun _commissionExit(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.commissionExitField == null) {
        this.commissionExitField = PScalarComparable("commissionExit", this)
    }
    return commissionExitField!!
}

fun _commissionExitCurrency(): PString<QPnlLotDB> {
    if (this.commissionExitCurrencyField == null) {
        this.commissionExitCurrencyField = PString("commissionExitCurrency", this)
    }
    return commissionExitCurrencyField!!
}

fun _settlementEntry(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.settlementEntryField == null) {
        this.settlementEntryField = PScalarComparable("settlementEntry", this)
    }
    return settlementEntryField!!
}

fun _settlementExit(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.settlementExitField == null) {
        this.settlementExitField = PScalarComparable("settlementExit", this)
    }
    return settlementExitField!!
}

fun _systemCurrency(): PString<QPnlLotDB> {
    if (this.systemCurrencyField == null) {
        this.systemCurrencyField = PString("systemCurrency", this)
    }
    return systemCurrencyField!!
}

fun _fxPnl(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.fxPnlField == null) {
        this.fxPnlField = PScalarComparable("fxPnl", this)
    }
    return fxPnlField!!
}

fun _fxCommissionEntry(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.fxCommissionEntryField == null) {
        this.fxCommissionEntryField = PScalarComparable("fxCommissionEntry", this)
    }
    return fxCommissionEntryField!!
}

fun _fxCommissionExit(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.fxCommissionExitField == null) {
        this.fxCommissionExitField = PScalarComparable("fxCommissionExit", this)
    }
    return fxCommissionExitField!!
}

fun _fxSettlementEntry(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.fxSettlementEntryField == null) {
        this.fxSettlementEntryField = PScalarComparable("fxSettlementEntry", this)
    }
    return fxSettlementEntryField!!
}

fun _fxSettlementExit(): PScalarComparable<QPnlLotDB, XBigNum> {
    if (this.fxSettlementExitField == null) {
        this.fxSettlementExitField = PScalarComparable("fxSettlementExit", this)
    }
    return fxSettlementExitField!!
}
    companion object : EnhancedTransactional {
        private lateinit var profileLocation: ProfileLocation

        init {
            this.initProfileLocations();
        }
        private fun initProfileLocations(): Unit {
            this.profileLocation = ProfileLocation.create();
        }

        /**
         * The shared 'Alias' instance used to provide properties to
         * <code>select()</code> and <code>fetch()</code>
         */
        val _alias = QPnlLotDB(true)

        fun forFetchGroup() : QPnlLotDB {
            val query = FetchGroup.queryFor(PnlLotDB::class.java)
            return QPnlLotDB(query).setProfileLocation(profileLocation)
        }
    }

    /**
     * The root that associated beans are based off.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<PnlLotDB, R, QPnlLotDB> {

        var uuid: PScalarComparable<R, Uuid>
            get() = this._uuid()
            set(value) {
                this.uuidField = value
            }
        private var uuidField : PScalarComparable<R, Uuid>? = null

        var version: PLong<R>
            get() = this._version()
            set(value) {
                this.versionField = value
            }
        private var versionField : PLong<R>? = null

        var trade: QTradeDB.AssocOne<R>
            get() = this._trade()
            set(value) {
                this.tradeField = value
            }
        private var tradeField : QTradeDB.AssocOne<R>? = null

        var account: QAccountDB.AssocOne<R>
            get() = this._account()
            set(value) {
                this.accountField = value
            }
        private var accountField : QAccountDB.AssocOne<R>? = null

        var symbol: PString<R>
            get() = this._symbol()
            set(value) {
                this.symbolField = value
            }
        private var symbolField : PString<R>? = null

        var currency: PString<R>
            get() = this._currency()
            set(value) {
                this.currencyField = value
            }
        private var currencyField : PString<R>? = null

        var multiplier: PScalarComparable<R, XBigNum>
            get() = this._multiplier()
            set(value) {
                this.multiplierField = value
            }
        private var multiplierField : PScalarComparable<R, XBigNum>? = null

        var quantity: PScalarComparable<R, XBigNum>
            get() = this._quantity()
            set(value) {
                this.quantityField = value
            }
        private var quantityField : PScalarComparable<R, XBigNum>? = null

        var entryExecution: QExecutionDB.AssocOne<R>
            get() = this._entryExecution()
            set(value) {
                this.entryExecutionField = value
            }
        private var entryExecutionField : QExecutionDB.AssocOne<R>? = null

        var entryTimestamp: PScalarComparable<R, Instant>
            get() = this._entryTimestamp()
            set(value) {
                this.entryTimestampField = value
            }
        private var entryTimestampField : PScalarComparable<R, Instant>? = null

        var entryDay: PScalarComparable<R, LocalDate>
            get() = this._entryDay()
            set(value) {
                this.entryDayField = value
            }
        private var entryDayField : PScalarComparable<R, LocalDate>? = null

        var entryPrice: PScalarComparable<R, XBigNum>
            get() = this._entryPrice()
            set(value) {
                this.entryPriceField = value
            }
        private var entryPriceField : PScalarComparable<R, XBigNum>? = null

        var exitExecution: QExecutionDB.AssocOne<R>
            get() = this._exitExecution()
            set(value) {
                this.exitExecutionField = value
            }
        private var exitExecutionField : QExecutionDB.AssocOne<R>? = null

        var exitTimestamp: PScalarComparable<R, Instant>
            get() = this._exitTimestamp()
            set(value) {
                this.exitTimestampField = value
            }
        private var exitTimestampField : PScalarComparable<R, Instant>? = null

        var exitDay: PScalarComparable<R, LocalDate>
            get() = this._exitDay()
            set(value) {
                this.exitDayField = value
            }
        private var exitDayField : PScalarComparable<R, LocalDate>? = null

        var exitPrice: PScalarComparable<R, XBigNum>
            get() = this._exitPrice()
            set(value) {
                this.exitPriceField = value
            }
        private var exitPriceField : PScalarComparable<R, XBigNum>? = null

        var pnl: PScalarComparable<R, XBigNum>
            get() = this._pnl()
            set(value) {
                this.pnlField = value
            }
        private var pnlField : PScalarComparable<R, XBigNum>? = null

        var commissionEntry: PScalarComparable<R, XBigNum>
            get() = this._commissionEntry()
            set(value) {
                this.commissionEntryField = value
            }
        private var commissionEntryField : PScalarComparable<R, XBigNum>? = null

        var commissionEntryCurrency: PString<R>
            get() = this._commissionEntryCurrency()
            set(value) {
                this.commissionEntryCurrencyField = value
            }
        private var commissionEntryCurrencyField : PString<R>? = null

        var commissionExit: PScalarComparable<R, XBigNum>
            get() = this._commissionExit()
            set(value) {
                this.commissionExitField = value
            }
        private var commissionExitField : PScalarComparable<R, XBigNum>? = null

        var commissionExitCurrency: PString<R>
            get() = this._commissionExitCurrency()
            set(value) {
                this.commissionExitCurrencyField = value
            }
        private var commissionExitCurrencyField : PString<R>? = null

        var settlementEntry: PScalarComparable<R, XBigNum>
            get() = this._settlementEntry()
            set(value) {
                this.settlementEntryField = value
            }
        private var settlementEntryField : PScalarComparable<R, XBigNum>? = null

        var settlementExit: PScalarComparable<R, XBigNum>
            get() = this._settlementExit()
            set(value) {
                this.settlementExitField = value
            }
        private var settlementExitField : PScalarComparable<R, XBigNum>? = null

        var systemCurrency: PString<R>
            get() = this._systemCurrency()
            set(value) {
                this.systemCurrencyField = value
            }
        private var systemCurrencyField : PString<R>? = null

        var fxPnl: PScalarComparable<R, XBigNum>
            get() = this._fxPnl()
            set(value) {
                this.fxPnlField = value
            }
        private var fxPnlField : PScalarComparable<R, XBigNum>? = null

        var fxCommissionEntry: PScalarComparable<R, XBigNum>
            get() = this._fxCommissionEntry()
            set(value) {
                this.fxCommissionEntryField = value
            }
        private var fxCommissionEntryField : PScalarComparable<R, XBigNum>? = null

        var fxCommissionExit: PScalarComparable<R, XBigNum>
            get() = this._fxCommissionExit()
            set(value) {
                this.fxCommissionExitField = value
            }
        private var fxCommissionExitField : PScalarComparable<R, XBigNum>? = null

        var fxSettlementEntry: PScalarComparable<R, XBigNum>
            get() = this._fxSettlementEntry()
            set(value) {
                this.fxSettlementEntryField = value
            }
        private var fxSettlementEntryField : PScalarComparable<R, XBigNum>? = null

        var fxSettlementExit: PScalarComparable<R, XBigNum>
            get() = this._fxSettlementExit()
            set(value) {
                this.fxSettlementExitField = value
            }
        private var fxSettlementExitField : PScalarComparable<R, XBigNum>? = null

        /**
         * Construct with a property name and root instance.
         */
        protected constructor(name: String, root: R) : super(name, root) {
        }

        /**
         * Construct with a property name, root instance and join property prefix.
         */
        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {
        }
/**
 * Property accessors that create each property lazily on first use.
 */
fun _uuid(): PScalarComparable<R, Uuid> {
    if (this.uuidField == null) {
        this.uuidField = PScalarComparable("uuid", this._root, this._name)
    }
    return uuidField!!
}

fun _version(): PLong<R> {
    if (this.versionField == null) {
        this.versionField = PLong("version", this._root, this._name)
    }
    return versionField!!
}

fun _trade(): QTradeDB.AssocOne<R> {
    if (this.tradeField == null) {
        this.tradeField = QTradeDB.AssocOne("trade", this._root, this._name)
    }
    return tradeField!!
}

fun _account(): QAccountDB.AssocOne<R> {
    if (this.accountField == null) {
        this.accountField = QAccountDB.AssocOne("account", this._root, this._name)
    }
    return accountField!!
}

fun _symbol(): PString<R> {
    if (this.symbolField == null) {
        this.symbolField = PString("symbol", this._root, this._name)
    }
    return symbolField!!
}

fun _currency(): PString<R> {
    if (this.currencyField == null) {
        this.currencyField = PString("currency", this._root, this._name)
    }
    return currencyField!!
}

fun _multiplier(): PScalarComparable<R, XBigNum> {
    if (this.multiplierField == null) {
        this.multiplierField = PScalarComparable("multiplier", this._root, this._name)
    }
    return multiplierField!!
}

fun _quantity(): PScalarComparable<R, XBigNum> {
    if (this.quantityField == null) {
        this.quantityField = PScalarComparable("quantity", this._root, this._name)
    }
    return quantityField!!
}

fun _entryExecution(): QExecutionDB.AssocOne<R> {
    if (this.entryExecutionField == null) {
        this.entryExecutionField = QExecutionDB.AssocOne("entryExecution", this._root, this._name)
    }
    return entryExecutionField!!
}

fun _entryTimestamp(): PScalarComparable<R, Instant> {
    if (this.entryTimestampField == null) {
        this.entryTimestampField = PScalarComparable("entryTimestamp", this._root, this._name)
    }
    return entryTimestampField!!
}

fun _entryDay(): PScalarComparable<R, LocalDate> {
    if (this.entryDayField == null) {
        this.entryDayField = PScalarComparable("entryDay", this._root, this._name)
    }
    return entryDayField!!
}

fun _entryPrice(): PScalarComparable<R, XBigNum> {
    if (this.entryPriceField == null) {
        this.entryPriceField = PScalarComparable("entryPrice", this._root, this._name)
    }
    return entryPriceField!!
}

fun _exitExecution(): QExecutionDB.AssocOne<R> {
    if (this.exitExecutionField == null) {
        this.exitExecutionField = QExecutionDB.AssocOne("exitExecution", this._root, this._name)
    }
    return exitExecutionField!!
}

fun _exitTimestamp(): PScalarComparable<R, Instant> {
    if (this.exitTimestampField == null) {
        this.exitTimestampField = PScalarComparable("exitTimestamp", this._root, this._name)
    }
    return exitTimestampField!!
}

fun _exitDay(): PScalarComparable<R, LocalDate> {
    if (this.exitDayField == null) {
        this.exitDayField = PScalarComparable("exitDay", this._root, this._name)
    }
    return exitDayField!!
}

fun _exitPrice(): PScalarComparable<R, XBigNum> {
    if (this.exitPriceField == null) {
        this.exitPriceField = PScalarComparable("exitPrice", this._root, this._name)
    }
    return exitPriceField!!
}

fun _pnl(): PScalarComparable<R, XBigNum> {
    if (this.pnlField == null) {
        this.pnlField = PScalarComparable("pnl", this._root, this._name)
    }
    return pnlField!!
}

fun _commissionEntry(): PScalarComparable<R, XBigNum> {
    if (this.commissionEntryField == null) {
        this.commissionEntryField = PScalarComparable("commissionEntry", this._root, this._name)
    }
    return commissionEntryField!!
}

fun _commissionEntryCurrency(): PString<R> {
    if (this.commissionEntryCurrencyField == null) {
        this.commissionEntryCurrencyField = PString("commissionEntryCurrency", this._root, this._name)
    }
    return commissionEntryCurrencyField!!
}

fun _commissionExit(): PScalarComparable<R, XBigNum> {
    if (this.commissionExitField == null) {
        this.commissionExitField = PScalarComparable("commissionExit", this._root, this._name)
    }
    return commissionExitField!!
}

fun _commissionExitCurrency(): PString<R> {
    if (this.commissionExitCurrencyField == null) {
        this.commissionExitCurrencyField = PString("commissionExitCurrency", this._root, this._name)
    }
    return commissionExitCurrencyField!!
}

fun _settlementEntry(): PScalarComparable<R, XBigNum> {
    if (this.settlementEntryField == null) {
        this.settlementEntryField = PScalarComparable("settlementEntry", this._root, this._name)
    }
    return settlementEntryField!!
}

fun _settlementExit(): PScalarComparable<R, XBigNum> {
    if (this.settlementExitField == null) {
        this.settlementExitField = PScalarComparable("settlementExit", this._root, this._name)
    }
    return settlementExitField!!
}

fun _systemCurrency(): PString<R> {
    if (this.systemCurrencyField == null) {
        this.systemCurrencyField = PString("systemCurrency", this._root, this._name)
    }
    return systemCurrencyField!!
}

fun _fxPnl(): PScalarComparable<R, XBigNum> {
    if (this.fxPnlField == null) {
        this.fxPnlField = PScalarComparable("fxPnl", this._root, this._name)
    }
    return fxPnlField!!
}

fun _fxCommissionEntry(): PScalarComparable<R, XBigNum> {
    if (this.fxCommissionEntryField == null) {
        this.fxCommissionEntryField = PScalarComparable("fxCommissionEntry", this._root, this._name)
    }
    return fxCommissionEntryField!!
}

fun _fxCommissionExit(): PScalarComparable<R, XBigNum> {
    if (this.fxCommissionExitField == null) {
        this.fxCommissionExitField = PScalarComparable("fxCommissionExit", this._root, this._name)
    }
    return fxCommissionExitField!!
}

fun _fxSettlementEntry(): PScalarComparable<R, XBigNum> {
    if (this.fxSettlementEntryField == null) {
        this.fxSettlementEntryField = PScalarComparable("fxSettlementEntry", this._root, this._name)
    }
    return fxSettlementEntryField!!
}

fun _fxSettlementExit(): PScalarComparable<R, XBigNum> {
    if (this.fxSettlementExitField == null) {
        this.fxSettlementExitField = PScalarComparable("fxSettlementExit", this._root, this._name)
    }
    return fxSettlementExitField!!
}
    }

    /**
     * Association query bean for a to-one property.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : Assoc<R> {
        /**
         * Construct with a property name and root instance.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct with a property name, root instance and join property prefix.
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }

    /**
     * Association query bean for a to-many property.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : Assoc<R>, TQAssocMany<PnlLotDB, R, QPnlLotDB>, EnhancedTransactional {
        companion object {
            private lateinit var profileLocation: ProfileLocation

            init {
                this.initProfileLocations();
            }
            private fun initProfileLocations(): Unit {
                this.profileLocation = ProfileLocation.create();
            }
        }

        /**
         * Construct with a property name and root instance.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct with a property name, root instance and join property prefix.
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        /**
         * Filter the to-many association using predicates added via a query bean.
         *
         * @param apply Use the argument to create predicates.
         */
        override fun filterMany(apply: Consumer<QPnlLotDB>): R {
            val list = this._newExpressionList<PnlLotDB>();
            val cq = QPnlLotDB(list).setProfileLocation(profileLocation);
            apply.accept(cq);
            return this._filterMany(list)
        }

        /**
         * Filter the to-many association using the given expression list.
         *
         * @param filter The expression list used to define the predicates.
         */
        override fun filterMany(filter: ExpressionList<PnlLotDB>): R {
            return this._filterMany(filter)
        }

        override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
            return this._filterManyRaw(rawExpressions, *params)
        }

        /**
         * This is used to test that the imported/fetched collection is empty.
         */
        override fun isEmpty(): R {
            return this._isEmpty()
        }

        /**
         * This is used to test that the imported/fetched collection is NOT empty.
         */
        override fun isNotEmpty(): R {
            return this._isNotEmpty()
        }
    }

}
