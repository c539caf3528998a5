package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer

/**
 * Query bean for GenericContainerDB.
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QGenericContainerDB : QueryBean<GenericContainerDB,QGenericContainerDB> {

  /**
   * Construct for querying the entity base attributes.
   */
  constructor() : super(GenericContainerDB::class.java)

  /**
   * Construct using the given database.
   */
  constructor(database: Database) : super(GenericContainerDB::class.java, database)

  private constructor(alias: Boolean/* dummy type for alias */) : super(alias) {
    id = PLong("id", this)
    version = PLong("version", this)
    values = QGenericValueDB.AssocMany("values", this)
    account = QAccountDB.AssocOne("account", this)
    accountExecution = QAccountExecutionDB.AssocOne("accountExecution", this)
    config = QConfigDB.AssocOne("config", this)
    connection = QConnectionDB.AssocOne("connection", this)
    cronJob = QCronJobDB.AssocOne("cronJob", this)
    exchange = QExchangeDB.AssocOne("exchange", this)
    exchangeSymbol = QExchangeSymbolDB.AssocOne("exchangeSymbol", this)
    strategy = QStrategyDB.AssocOne("strategy", this)
    symbol = QSymbolDB.AssocOne("symbol", this)
  }

  private constructor(query: Query<GenericContainerDB>) : super(query)

  private constructor(filter: ExpressionList<GenericContainerDB>) : super(filter)

  /**
   * Create a query bean as a copy of this query.
   */
  override fun copy(): QGenericContainerDB {
    return QGenericContainerDB(query().copy())
  }

  lateinit var id: PLong<QGenericContainerDB>

  fun _id(): PLong<QGenericContainerDB> {
    if (!::id.isInitialized) {
      id = PLong("id", this)
    }
    return id
  }

  lateinit var version: PLong<QGenericContainerDB>

  fun _version(): PLong<QGenericContainerDB> {
    if (!::version.isInitialized) {
      version = PLong("version", this)
    }
    return version
  }

  lateinit var values: QGenericValueDB.AssocMany<QGenericContainerDB>

  fun _values(): QGenericValueDB.AssocMany<QGenericContainerDB> {
    if (!::values.isInitialized) {
      values = QGenericValueDB.AssocMany("values", this)
    }
    return values
  }

  lateinit var account: QAccountDB.AssocOne<QGenericContainerDB>

  fun _account(): QAccountDB.AssocOne<QGenericContainerDB> {
    if (!::account.isInitialized) {
      account = QAccountDB.AssocOne("account", this)
    }
    return account
  }

  lateinit var accountExecution: QAccountExecutionDB.AssocOne<QGenericContainerDB>

  fun _accountExecution(): QAccountExecutionDB.AssocOne<QGenericContainerDB> {
    if (!::accountExecution.isInitialized) {
      accountExecution = QAccountExecutionDB.AssocOne("accountExecution", this)
    }
    return accountExecution
  }

  lateinit var config: QConfigDB.AssocOne<QGenericContainerDB>

  fun _config(): QConfigDB.AssocOne<QGenericContainerDB> {
    if (!::config.isInitialized) {
      config = QConfigDB.AssocOne("config", this)
    }
    return config
  }

  lateinit var connection: QConnectionDB.AssocOne<QGenericContainerDB>

  fun _connection(): QConnectionDB.AssocOne<QGenericContainerDB> {
    if (!::connection.isInitialized) {
      connection = QConnectionDB.AssocOne("connection", this)
    }
    return connection
  }

  lateinit var cronJob: QCronJobDB.AssocOne<QGenericContainerDB>

  fun _cronJob(): QCronJobDB.AssocOne<QGenericContainerDB> {
    if (!::cronJob.isInitialized) {
      cronJob = QCronJobDB.AssocOne("cronJob", this)
    }
    return cronJob
  }

  lateinit var exchange: QExchangeDB.AssocOne<QGenericContainerDB>

  fun _exchange(): QExchangeDB.AssocOne<QGenericContainerDB> {
    if (!::exchange.isInitialized) {
      exchange = QExchangeDB.AssocOne("exchange", this)
    }
    return exchange
  }

  lateinit var exchangeSymbol: QExchangeSymbolDB.AssocOne<QGenericContainerDB>

  fun _exchangeSymbol(): QExchangeSymbolDB.AssocOne<QGenericContainerDB> {
    if (!::exchangeSymbol.isInitialized) {
      exchangeSymbol = QExchangeSymbolDB.AssocOne("exchangeSymbol", this)
    }
    return exchangeSymbol
  }

  lateinit var strategy: QStrategyDB.AssocOne<QGenericContainerDB>

  fun _strategy(): QStrategyDB.AssocOne<QGenericContainerDB> {
    if (!::strategy.isInitialized) {
      strategy = QStrategyDB.AssocOne("strategy", this)
    }
    return strategy
  }

  lateinit var symbol: QSymbolDB.AssocOne<QGenericContainerDB>

  fun _symbol(): QSymbolDB.AssocOne<QGenericContainerDB> {
    if (!::symbol.isInitialized) {
      symbol = QSymbolDB.AssocOne("symbol", this)
    }
    return symbol
  }

  /**
   * Query bean for abstract associated beans.
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  abstract class Assoc<R> : TQAssocBean<GenericContainerDB,R,QGenericContainerDB> {

    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    lateinit var id: PLong<R>

    fun _id(): PLong<R> {
      if (!::id.isInitialized) {
        id = PLong("id", _root, _name)
      }
      return id
    }

    lateinit var version: PLong<R>

    fun _version(): PLong<R> {
      if (!::version.isInitialized) {
        version = PLong("version", _root, _name)
      }
      return version
    }

    lateinit var values: QGenericValueDB.AssocMany<R>

    fun _values(): QGenericValueDB.AssocMany<R> {
      if (!::values.isInitialized) {
        values = QGenericValueDB.AssocMany("values", _root, _name)
      }
      return values
    }

    lateinit var account: QAccountDB.AssocOne<R>

    fun _account(): QAccountDB.AssocOne<R> {
      if (!::account.isInitialized) {
        account = QAccountDB.AssocOne("account", _root, _name)
      }
      return account
    }

    lateinit var accountExecution: QAccountExecutionDB.AssocOne<R>

    fun _accountExecution(): QAccountExecutionDB.AssocOne<R> {
      if (!::accountExecution.isInitialized) {
        accountExecution = QAccountExecutionDB.AssocOne("accountExecution", _root, _name)
      }
      return accountExecution
    }

    lateinit var config: QConfigDB.AssocOne<R>

    fun _config(): QConfigDB.AssocOne<R> {
      if (!::config.isInitialized) {
        config = QConfigDB.AssocOne("config", _root, _name)
      }
      return config
    }

    lateinit var connection: QConnectionDB.AssocOne<R>

    fun _connection(): QConnectionDB.AssocOne<R> {
      if (!::connection.isInitialized) {
        connection = QConnectionDB.AssocOne("connection", _root, _name)
      }
      return connection
    }

    lateinit var cronJob: QCronJobDB.AssocOne<R>

    fun _cronJob(): QCronJobDB.AssocOne<R> {
      if (!::cronJob.isInitialized) {
        cronJob = QCronJobDB.AssocOne("cronJob", _root, _name)
      }
      return cronJob
    }

    lateinit var exchange: QExchangeDB.AssocOne<R>

    fun _exchange(): QExchangeDB.AssocOne<R> {
      if (!::exchange.isInitialized) {
        exchange = QExchangeDB.AssocOne("exchange", _root, _name)
      }
      return exchange
    }

    lateinit var exchangeSymbol: QExchangeSymbolDB.AssocOne<R>

    fun _exchangeSymbol(): QExchangeSymbolDB.AssocOne<R> {
      if (!::exchangeSymbol.isInitialized) {
        exchangeSymbol = QExchangeSymbolDB.AssocOne("exchangeSymbol", _root, _name)
      }
      return exchangeSymbol
    }

    lateinit var strategy: QStrategyDB.AssocOne<R>

    fun _strategy(): QStrategyDB.AssocOne<R> {
      if (!::strategy.isInitialized) {
        strategy = QStrategyDB.AssocOne("strategy", _root, _name)
      }
      return strategy
    }

    lateinit var symbol: QSymbolDB.AssocOne<R>

    fun _symbol(): QSymbolDB.AssocOne<R> {
      if (!::symbol.isInitialized) {
        symbol = QSymbolDB.AssocOne("symbol", _root, _name)
      }
      return symbol
    }
  }

  /**
   * Query bean for *-to-many associated beans.
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocMany<R> : Assoc<R>, TQAssocMany<GenericContainerDB,R,QGenericContainerDB>, EnhancedTransactional {

    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    /**
     * Filter the list with additional property predicates.
     */
    fun filterMany(apply: Consumer<QGenericContainerDB>): R {
      val filter = _newExpressionList()
      apply.accept(QGenericContainerDB(filter).setProfileLocation(_ebpq0))
      return _filterMany(filter)
    }

    /**
     * Filter the list with additional expressions.
     */
    fun filterMany(filter: ExpressionList<GenericContainerDB>): R {
      return _filterMany(filter)
    }

    /**
     * Filter the list with raw expressions.
     */
    fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    /**
     * Add a predicate that the list is empty.
     */
    fun isEmpty(): R {
      return _isEmpty()
    }

    /**
     * Add a predicate that the list is not empty.
     */
    fun isNotEmpty(): R {
      return _isNotEmpty()
    }

    companion object: EnhancedTransactional {

      private lateinit var _ebpq0: ProfileLocation

      init {
        _initProfileLocations()
      }
      @JvmStatic
      private fun _initProfileLocations() {
        _ebpq0 = ProfileLocation.create()
      }
    }
  }

  /**
   * Query bean for *-to-one associated beans.
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocOne<R> : Assoc<R> {

    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
  }

  companion object : EnhancedTransactional {

    val _alias = QGenericContainerDB(true)

    private lateinit var _ebpq0: ProfileLocation

    init {
      _initProfileLocations()
    }

    fun forFetchGroup(): QGenericContainerDB {
      return QGenericContainerDB(FetchGroup.queryFor(GenericContainerDB::class.java)).setProfileLocation(_ebpq0)
    }
    @JvmStatic
    private fun _initProfileLocations() {
      _ebpq0 = ProfileLocation.create()
    }
  }
}
