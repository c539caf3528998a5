package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.SymbolDB
import com.weldenor.trading.lot.business.entity.SymbolType

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PEnum
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * Query bean for SymbolDB.
 *
 * THIS IS A GENERATED OBJECT, DO NOT MODIFY THIS CLASS.
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QSymbolDB : QueryBean<SymbolDB, QSymbolDB> {

  companion object : EnhancedTransactional {
    val _alias = QSymbolDB(true)
    private val ebpq0 = ProfileLocation.create()
    fun forFetchGroup(): QSymbolDB {
      val query = FetchGroup.queryFor(SymbolDB::class.java)
      return QSymbolDB(query).setProfileLocation(ebpq0)
    }
  }

  // Property beans are created on first access unless set beforehand.
  private var idField: PLong<QSymbolDB>? = null

  var id: PLong<QSymbolDB>
    get() = _id()
    set(value) {
      idField = value
    }

  private var versionField: PLong<QSymbolDB>? = null

  var version: PLong<QSymbolDB>
    get() = _version()
    set(value) {
      versionField = value
    }

  private var symbolField: PString<QSymbolDB>? = null

  var symbol: PString<QSymbolDB>
    get() = _symbol()
    set(value) {
      symbolField = value
    }

  private var captionField: PString<QSymbolDB>? = null

  var caption: PString<QSymbolDB>
    get() = _caption()
    set(value) {
      captionField = value
    }

  private var multiplierField: PScalarComparable<QSymbolDB, XBigNum>? = null

  var multiplier: PScalarComparable<QSymbolDB, XBigNum>
    get() = _multiplier()
    set(value) {
      multiplierField = value
    }

  private var currencyField: PString<QSymbolDB>? = null

  var currency: PString<QSymbolDB>
    get() = _currency()
    set(value) {
      currencyField = value
    }

  private var exchangeField: PString<QSymbolDB>? = null

  var exchange: PString<QSymbolDB>
    get() = _exchange()
    set(value) {
      exchangeField = value
    }

  private var lastTradingTimestampField: PScalarComparable<QSymbolDB, Instant>? = null

  var lastTradingTimestamp: PScalarComparable<QSymbolDB, Instant>
    get() = _lastTradingTimestamp()
    set(value) {
      lastTradingTimestampField = value
    }

  private var expirationDateField: PScalarComparable<QSymbolDB, LocalDate>? = null

  var expirationDate: PScalarComparable<QSymbolDB, LocalDate>
    get() = _expirationDate()
    set(value) {
      expirationDateField = value
    }

  private var contractMonthField: PScalarComparable<QSymbolDB, LocalDate>? = null

  var contractMonth: PScalarComparable<QSymbolDB, LocalDate>
    get() = _contractMonth()
    set(value) {
      contractMonthField = value
    }

  private var symbolTypeField: PEnum<QSymbolDB, SymbolType>? = null

  var symbolType: PEnum<QSymbolDB, SymbolType>
    get() = _symbolType()
    set(value) {
      symbolTypeField = value
    }

  private var underlyingField: AssocOne<QSymbolDB>? = null

  var underlying: AssocOne<QSymbolDB>
    get() = _underlying()
    set(value) {
      underlyingField = value
    }

  private var genericContainerField: QGenericContainerDB.AssocOne<QSymbolDB>? = null

  var genericContainer: QGenericContainerDB.AssocOne<QSymbolDB>
    get() = _genericContainer()
    set(value) {
      genericContainerField = value
    }

  private var primaryExchangeField: QExchangeDB.AssocOne<QSymbolDB>? = null

  var primaryExchange: QExchangeDB.AssocOne<QSymbolDB>
    get() = _primaryExchange()
    set(value) {
      primaryExchangeField = value
    }

  private var exchangesField: QExchangeSymbolDB.AssocMany<QSymbolDB>? = null

  var exchanges: QExchangeSymbolDB.AssocMany<QSymbolDB>
    get() = _exchanges()
    set(value) {
      exchangesField = value
    }

  private var symbolListenField: QSymbolListItemDB.AssocOne<QSymbolDB>? = null

  var symbolListen: QSymbolListItemDB.AssocOne<QSymbolDB>
    get() = _symbolListen()
    set(value) {
      symbolListenField = value
    }

  /**
   * Construct using the default EbeanServer.
   */
  constructor() : super(SymbolDB::class.java)

  /**
   * Construct with a given EbeanServer.
   */
  constructor(database: Database) : super(SymbolDB::class.java, database)

  /**
   * Construct for Alias.
   */
  private constructor(dummy: Boolean) : super(dummy) {
    id = PLong("id", this)
    version = PLong("version", this)
    symbol = PString("symbol", this)
    caption = PString("caption", this)
    multiplier = PScalarComparable("multiplier", this)
    currency = PString("currency", this)
    exchange = PString("exchange", this)
    lastTradingTimestamp = PScalarComparable("lastTradingTimestamp", this)
    expirationDate = PScalarComparable("expirationDate", this)
    contractMonth = PScalarComparable("contractMonth", this)
    symbolType = PEnum("symbolType", this)
    underlying = AssocOne("underlying", this)
    genericContainer = QGenericContainerDB.AssocOne("genericContainer", this)
    primaryExchange = QExchangeDB.AssocOne("primaryExchange", this)
    exchanges = QExchangeSymbolDB.AssocMany("exchanges", this)
    symbolListen = QSymbolListItemDB.AssocOne("symbolListen", this)
  }

  /**
   * Construct for FetchGroup.
   */
  private constructor(query: Query<SymbolDB>) : super(query)

  /**
   * Construct with a given filter.
   */
  private constructor(filter: ExpressionList<SymbolDB>) : super(filter)

  /**
   * Return a copy of this query bean.
   */
  override fun copy(): QSymbolDB {
    return QSymbolDB(query().copy() as Query<SymbolDB>)
  }

  fun _id(): PLong<QSymbolDB> {
    if (idField == null) {
      idField = PLong("id", this)
    }
    return idField!!
  }

  fun _version(): PLong<QSymbolDB> {
    if (versionField == null) {
      versionField = PLong("version", this)
    }
    return versionField!!
  }

  fun _symbol(): PString<QSymbolDB> {
    if (symbolField == null) {
      symbolField = PString("symbol", this)
    }
    return symbolField!!
  }

  fun _caption(): PString<QSymbolDB> {
    if (captionField == null) {
      captionField = PString("caption", this)
    }
    return captionField!!
  }

  fun _multiplier(): PScalarComparable<QSymbolDB, XBigNum> {
    if (multiplierField == null) {
      multiplierField = PScalarComparable("multiplier", this)
    }
    return multiplierField!!
  }

  fun _currency(): PString<QSymbolDB> {
    if (currencyField == null) {
      currencyField = PString("currency", this)
    }
    return currencyField!!
  }

  fun _exchange(): PString<QSymbolDB> {
    if (exchangeField == null) {
      exchangeField = PString("exchange", this)
    }
    return exchangeField!!
  }

  fun _lastTradingTimestamp(): PScalarComparable<QSymbolDB, Instant> {
    if (lastTradingTimestampField == null) {
      lastTradingTimestampField = PScalarComparable("lastTradingTimestamp", this)
    }
    return lastTradingTimestampField!!
  }

  fun _expirationDate(): PScalarComparable<QSymbolDB, LocalDate> {
    if (expirationDateField == null) {
      expirationDateField = PScalarComparable("expirationDate", this)
    }
    return expirationDateField!!
  }

  fun _contractMonth(): PScalarComparable<QSymbolDB, LocalDate> {
    if (contractMonthField == null) {
      contractMonthField = PScalarComparable("contractMonth", this)
    }
    return contractMonthField!!
  }

  fun _symbolType(): PEnum<QSymbolDB, SymbolType> {
    if (symbolTypeField == null) {
      symbolTypeField = PEnum("symbolType", this)
    }
    return symbolTypeField!!
  }

  fun _underlying(): AssocOne<QSymbolDB> {
    if (underlyingField == null) {
      underlyingField = AssocOne("underlying", this)
    }
    return underlyingField!!
  }

  fun _genericContainer(): QGenericContainerDB.AssocOne<QSymbolDB> {
    if (genericContainerField == null) {
      genericContainerField = QGenericContainerDB.AssocOne("genericContainer", this)
    }
    return genericContainerField!!
  }

  fun _primaryExchange(): QExchangeDB.AssocOne<QSymbolDB> {
    if (primaryExchangeField == null) {
      primaryExchangeField = QExchangeDB.AssocOne("primaryExchange", this)
    }
    return primaryExchangeField!!
  }

  fun _exchanges(): QExchangeSymbolDB.AssocMany<QSymbolDB> {
    if (exchangesField == null) {
      exchangesField = QExchangeSymbolDB.AssocMany("exchanges", this)
    }
    return exchangesField!!
  }

  fun _symbolListen(): QSymbolListItemDB.AssocOne<QSymbolDB> {
    if (symbolListenField == null) {
      symbolListenField = QSymbolListItemDB.AssocOne("symbolListen", this)
    }
    return symbolListenField!!
  }

  /**
   * Query bean base for embedded, one to one and one to many associations.
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  abstract class Assoc<R> : TQAssocBean<SymbolDB, R, QSymbolDB> {

    /**
     * Construct with name and root instance.
     */
    protected constructor(name: String, root: R) : super(name, root)

    /**
     * Construct with name, root instance and prefix.
     */
    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    private var idField: PLong<R>? = null

    var id: PLong<R>
      get() = _id()
      set(value) {
        idField = value
      }

    private var versionField: PLong<R>? = null

    var version: PLong<R>
      get() = _version()
      set(value) {
        versionField = value
      }

    private var symbolField: PString<R>? = null

    var symbol: PString<R>
      get() = _symbol()
      set(value) {
        symbolField = value
      }

    private var captionField: PString<R>? = null

    var caption: PString<R>
      get() = _caption()
      set(value) {
        captionField = value
      }

    private var multiplierField: PScalarComparable<R, XBigNum>? = null

    var multiplier: PScalarComparable<R, XBigNum>
      get() = _multiplier()
      set(value) {
        multiplierField = value
      }

    private var currencyField: PString<R>? = null

    var currency: PString<R>
      get() = _currency()
      set(value) {
        currencyField = value
      }

    private var exchangeField: PString<R>? = null

    var exchange: PString<R>
      get() = _exchange()
      set(value) {
        exchangeField = value
      }

    private var lastTradingTimestampField: PScalarComparable<R, Instant>? = null

    var lastTradingTimestamp: PScalarComparable<R, Instant>
      get() = _lastTradingTimestamp()
      set(value) {
        lastTradingTimestampField = value
      }

    private var expirationDateField: PScalarComparable<R, LocalDate>? = null

    var expirationDate: PScalarComparable<R, LocalDate>
      get() = _expirationDate()
      set(value) {
        expirationDateField = value
      }

    private var contractMonthField: PScalarComparable<R, LocalDate>? = null

    var contractMonth: PScalarComparable<R, LocalDate>
      get() = _contractMonth()
      set(value) {
        contractMonthField = value
      }

    private var symbolTypeField: PEnum<R, SymbolType>? = null

    var symbolType: PEnum<R, SymbolType>
      get() = _symbolType()
      set(value) {
        symbolTypeField = value
      }

    private var underlyingField: AssocOne<R>? = null

    var underlying: AssocOne<R>
      get() = _underlying()
      set(value) {
        underlyingField = value
      }

    private var genericContainerField: QGenericContainerDB.AssocOne<R>? = null

    var genericContainer: QGenericContainerDB.AssocOne<R>
      get() = _genericContainer()
      set(value) {
        genericContainerField = value
      }

    private var primaryExchangeField: QExchangeDB.AssocOne<R>? = null

    var primaryExchange: QExchangeDB.AssocOne<R>
      get() = _primaryExchange()
      set(value) {
        primaryExchangeField = value
      }

    private var exchangesField: QExchangeSymbolDB.AssocMany<R>? = null

    var exchanges: QExchangeSymbolDB.AssocMany<R>
      get() = _exchanges()
      set(value) {
        exchangesField = value
      }

    private var symbolListenField: QSymbolListItemDB.AssocOne<R>? = null

    var symbolListen: QSymbolListItemDB.AssocOne<R>
      get() = _symbolListen()
      set(value) {
        symbolListenField = value
      }

    fun _id(): PLong<R> {
      if (idField == null) {
        idField = PLong("id", _root, _name)
      }
      return idField!!
    }

    fun _version(): PLong<R> {
      if (versionField == null) {
        versionField = PLong("version", _root, _name)
      }
      return versionField!!
    }

    fun _symbol(): PString<R> {
      if (symbolField == null) {
        symbolField = PString("symbol", _root, _name)
      }
      return symbolField!!
    }

    fun _caption(): PString<R> {
      if (captionField == null) {
        captionField = PString("caption", _root, _name)
      }
      return captionField!!
    }

    fun _multiplier(): PScalarComparable<R, XBigNum> {
      if (multiplierField == null) {
        multiplierField = PScalarComparable("multiplier", _root, _name)
      }
      return multiplierField!!
    }

    fun _currency(): PString<R> {
      if (currencyField == null) {
        currencyField = PString("currency", _root, _name)
      }
      return currencyField!!
    }

    fun _exchange(): PString<R> {
      if (exchangeField == null) {
        exchangeField = PString("exchange", _root, _name)
      }
      return exchangeField!!
    }

    fun _lastTradingTimestamp(): PScalarComparable<R, Instant> {
      if (lastTradingTimestampField == null) {
        lastTradingTimestampField = PScalarComparable("lastTradingTimestamp", _root, _name)
      }
      return lastTradingTimestampField!!
    }

    fun _expirationDate(): PScalarComparable<R, LocalDate> {
      if (expirationDateField == null) {
        expirationDateField = PScalarComparable("expirationDate", _root, _name)
      }
      return expirationDateField!!
    }

    fun _contractMonth(): PScalarComparable<R, LocalDate> {
      if (contractMonthField == null) {
        contractMonthField = PScalarComparable("contractMonth", _root, _name)
      }
      return contractMonthField!!
    }

    fun _symbolType(): PEnum<R, SymbolType> {
      if (symbolTypeField == null) {
        symbolTypeField = PEnum("symbolType", _root, _name)
      }
      return symbolTypeField!!
    }

    fun _underlying(): AssocOne<R> {
      if (underlyingField == null) {
        underlyingField = AssocOne("underlying", _root, _name)
      }
      return underlyingField!!
    }

    fun _genericContainer(): QGenericContainerDB.AssocOne<R> {
      if (genericContainerField == null) {
        genericContainerField = QGenericContainerDB.AssocOne("genericContainer", _root, _name)
      }
      return genericContainerField!!
    }

    fun _primaryExchange(): QExchangeDB.AssocOne<R> {
      if (primaryExchangeField == null) {
        primaryExchangeField = QExchangeDB.AssocOne("primaryExchange", _root, _name)
      }
      return primaryExchangeField!!
    }

    fun _exchanges(): QExchangeSymbolDB.AssocMany<R> {
      if (exchangesField == null) {
        exchangesField = QExchangeSymbolDB.AssocMany("exchanges", _root, _name)
      }
      return exchangesField!!
    }

    fun _symbolListen(): QSymbolListItemDB.AssocOne<R> {
      if (symbolListenField == null) {
        symbolListenField = QSymbolListItemDB.AssocOne("symbolListen", _root, _name)
      }
      return symbolListenField!!
    }

  }

  /**
   * Query bean for many property in join.
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocMany<R> : Assoc<R>, TQAssocMany<SymbolDB, R, QSymbolDB>, EnhancedTransactional {
    /**
     * Construct with name and root instance.
     */
    constructor(name: String, root: R) : super(name, root)

    /**
     * Construct with name, root instance and prefix.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    /**
     * Apply a "per many" filter.
     */
    fun filterMany(apply: Consumer<QSymbolDB>): R {
      val list = _newExpressionList()
      apply.accept(QSymbolDB(list).setProfileLocation(ebpq0))
      return _filterMany(list)
    }

    /**
     * Apply a "per many" filter using an expression list override.
     */
    fun filterMany(filter: ExpressionList<SymbolDB>): R {
      return _filterMany(filter)
    }

    /**
     * Apply a "per many" filter using raw expressions.
     */
    fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    /**
     * Apply is empty on the "Many".
     */
    fun isEmpty(): R {
      return _isEmpty()
    }

    /**
     * Apply is NOT empty on the "Many".
     */
    fun isNotEmpty(): R {
      return _isNotEmpty()
    }

    companion object {
      private val ebpq0 = ProfileLocation.create()
    }
  }

  /**
   * Query bean for one property in join.
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocOne<R> : Assoc<R> {
    /**
     * Construct with name and root instance.
     */
    constructor(name: String, root: R) : super(name, root)

    /**
     * Construct with name, root instance and prefix.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

  }

}
