package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.AccountExecutionDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.typequery.QueryBean

import java.util.function.Consumer

@io.ebean.typequery.AlreadyEnhancedMarker
@io.ebean.typequery.Generated("io.ebean.querybean.kotlin-generator")
@io.ebean.typequery.TypeQueryBean("v1")
class QAccountExecutionDB : QueryBean<AccountExecutionDB, QAccountExecutionDB> {

  lateinit var id : io.ebean.typequery.PLong<QAccountExecutionDB>
  lateinit var version : io.ebean.typequery.PLong<QAccountExecutionDB>
  lateinit var size : io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>
  lateinit var price : io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>
  lateinit var currency : io.ebean.typequery.PString<QAccountExecutionDB>
  lateinit var multiplier : io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>
  lateinit var settlement : io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>
  lateinit var reportDate : io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlinx.datetime.LocalDate>
  lateinit var commission : io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>
  lateinit var commissionCurrency : io.ebean.typequery.PString<QAccountExecutionDB>
  lateinit var executionTimestamp : io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlin.time.Instant>
  lateinit var executionOrder : io.ebean.typequery.PLong<QAccountExecutionDB>
  lateinit var account : com.weldenor.trading.lot.business.entity.query.QAccountDB.AssocOne<QAccountExecutionDB>
  lateinit var symbol : io.ebean.typequery.PString<QAccountExecutionDB>
  lateinit var executions : QExecutionDB.AssocMany<QAccountExecutionDB>
  lateinit var genericContainer : QGenericContainerDB.AssocOne<QAccountExecutionDB>

  constructor() : super(AccountExecutionDB::class.java) {
  }

  /**
   * Construct with a given Database.
   */
  constructor(database: Database) : super(AccountExecutionDB::class.java, database) {
  }

  /**
   * Construct for alias.
   */
  private constructor(dummy: Boolean) : super(dummy) {
    this.id = io.ebean.typequery.PLong<QAccountExecutionDB>("id", this)
    this.version = io.ebean.typequery.PLong<QAccountExecutionDB>("version", this)
    this.size = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("size", this)
    this.price = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("price", this)
    this.currency = io.ebean.typequery.PString<QAccountExecutionDB>("currency", this)
    this.multiplier = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("multiplier", this)
    this.settlement = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("settlement", this)
    this.reportDate = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlinx.datetime.LocalDate>("reportDate", this)
    this.commission = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("commission", this)
    this.commissionCurrency = io.ebean.typequery.PString<QAccountExecutionDB>("commissionCurrency", this)
    this.executionTimestamp = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlin.time.Instant>("executionTimestamp", this)
    this.executionOrder = io.ebean.typequery.PLong<QAccountExecutionDB>("executionOrder", this)
    this.account = com.weldenor.trading.lot.business.entity.query.QAccountDB.AssocOne<QAccountExecutionDB>("account", this)
    this.symbol = io.ebean.typequery.PString<QAccountExecutionDB>("symbol", this)
    this.executions = QExecutionDB.AssocMany<QAccountExecutionDB>("executions", this)
    this.genericContainer = QGenericContainerDB.AssocOne<QAccountExecutionDB>("genericContainer", this)
  }

  /**
   * Construct with entity bean filter.
   */
  private constructor(filter: ExpressionList<AccountExecutionDB>) : super(filter) {
  }

  /**
   * Construct with underlying fetch group query.
   */
  private constructor(fetchGroupQuery: Query<AccountExecutionDB>) : super(fetchGroupQuery) {
  }

  override fun copy(): QAccountExecutionDB {
    val copyQuery = query().copy()
    return QAccountExecutionDB(copyQuery as (Query<AccountExecutionDB>))
  }

  // Property paths are created on first access when not already set.
  fun _id(): io.ebean.typequery.PLong<QAccountExecutionDB> {
    if (!this::id.isInitialized) {
      this.id = io.ebean.typequery.PLong<QAccountExecutionDB>("id", this)
    }
    return this.id
  }
  fun _version(): io.ebean.typequery.PLong<QAccountExecutionDB> {
    if (!this::version.isInitialized) {
      this.version = io.ebean.typequery.PLong<QAccountExecutionDB>("version", this)
    }
    return this.version
  }
  fun _size(): io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum> {
    if (!this::size.isInitialized) {
      this.size = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("size", this)
    }
    return this.size
  }
  fun _price(): io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum> {
    if (!this::price.isInitialized) {
      this.price = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("price", this)
    }
    return this.price
  }
  fun _currency(): io.ebean.typequery.PString<QAccountExecutionDB> {
    if (!this::currency.isInitialized) {
      this.currency = io.ebean.typequery.PString<QAccountExecutionDB>("currency", this)
    }
    return this.currency
  }
  fun _multiplier(): io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum> {
    if (!this::multiplier.isInitialized) {
      this.multiplier = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("multiplier", this)
    }
    return this.multiplier
  }
  fun _settlement(): io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum> {
    if (!this::settlement.isInitialized) {
      this.settlement = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("settlement", this)
    }
    return this.settlement
  }
  fun _reportDate(): io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlinx.datetime.LocalDate> {
    if (!this::reportDate.isInitialized) {
      this.reportDate = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlinx.datetime.LocalDate>("reportDate", this)
    }
    return this.reportDate
  }
  fun _commission(): io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum> {
    if (!this::commission.isInitialized) {
      this.commission = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, com.weldenor.trading.common.bignum.XBigNum>("commission", this)
    }
    return this.commission
  }
  fun _commissionCurrency(): io.ebean.typequery.PString<QAccountExecutionDB> {
    if (!this::commissionCurrency.isInitialized) {
      this.commissionCurrency = io.ebean.typequery.PString<QAccountExecutionDB>("commissionCurrency", this)
    }
    return this.commissionCurrency
  }
  fun _executionTimestamp(): io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlin.time.Instant> {
    if (!this::executionTimestamp.isInitialized) {
      this.executionTimestamp = io.ebean.typequery.PScalarComparable<QAccountExecutionDB, kotlin.time.Instant>("executionTimestamp", this)
    }
    return this.executionTimestamp
  }
  fun _executionOrder(): io.ebean.typequery.PLong<QAccountExecutionDB> {
    if (!this::executionOrder.isInitialized) {
      this.executionOrder = io.ebean.typequery.PLong<QAccountExecutionDB>("executionOrder", this)
    }
    return this.executionOrder
  }
  fun _account(): com.weldenor.trading.lot.business.entity.query.QAccountDB.AssocOne<QAccountExecutionDB> {
    if (!this::account.isInitialized) {
      this.account = com.weldenor.trading.lot.business.entity.query.QAccountDB.AssocOne<QAccountExecutionDB>("account", this)
    }
    return this.account
  }
  fun _symbol(): io.ebean.typequery.PString<QAccountExecutionDB> {
    if (!this::symbol.isInitialized) {
      this.symbol = io.ebean.typequery.PString<QAccountExecutionDB>("symbol", this)
    }
    return this.symbol
  }
  fun _executions(): QExecutionDB.AssocMany<QAccountExecutionDB> {
    if (!this::executions.isInitialized) {
      this.executions = QExecutionDB.AssocMany<QAccountExecutionDB>("executions", this)
    }
    return this.executions
  }
  fun _genericContainer(): QGenericContainerDB.AssocOne<QAccountExecutionDB> {
    if (!this::genericContainer.isInitialized) {
      this.genericContainer = QGenericContainerDB.AssocOne<QAccountExecutionDB>("genericContainer", this)
    }
    return this.genericContainer
  }

  @io.ebean.typequery.AlreadyEnhancedMarker
  @io.ebean.typequery.Generated("io.ebean.querybean.generator")
  @io.ebean.typequery.TypeQueryBean("v1")
  abstract class Assoc<R> : io.ebean.typequery.TQAssocBean<AccountExecutionDB, R, QAccountExecutionDB> {

    lateinit var id : io.ebean.typequery.PLong<R>
    lateinit var version : io.ebean.typequery.PLong<R>
    lateinit var size : io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>
    lateinit var price : io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>
    lateinit var currency : io.ebean.typequery.PString<R>
    lateinit var multiplier : io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>
    lateinit var settlement : io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>
    lateinit var reportDate : io.ebean.typequery.PScalarComparable<R, kotlinx.datetime.LocalDate>
    lateinit var commission : io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>
    lateinit var commissionCurrency : io.ebean.typequery.PString<R>
    lateinit var executionTimestamp : io.ebean.typequery.PScalarComparable<R, kotlin.time.Instant>
    lateinit var executionOrder : io.ebean.typequery.PLong<R>
    lateinit var account : com.weldenor.trading.lot.business.entity.query.QAccountDB.AssocOne<R>
    lateinit var symbol : io.ebean.typequery.PString<R>
    lateinit var executions : QExecutionDB.AssocMany<R>
    lateinit var genericContainer : QGenericContainerDB.AssocOne<R>

    /**
     * Construct with name and root.
     */
    protected constructor(name: String, root: R) : super(name, root) {
    }

    /**
     * Construct with additional path.
     */
    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {
    }


    // Property paths are created on first access when not already set.
    fun _id(): io.ebean.typequery.PLong<R> {
      if (!this::id.isInitialized) {
        this.id = io.ebean.typequery.PLong<R>("id", _root, _name)
      }
      return this.id
    }
    fun _version(): io.ebean.typequery.PLong<R> {
      if (!this::version.isInitialized) {
        this.version = io.ebean.typequery.PLong<R>("version", _root, _name)
      }
      return this.version
    }
    fun _size(): io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum> {
      if (!this::size.isInitialized) {
        this.size = io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>("size", _root, _name)
      }
      return this.size
    }
    fun _price(): io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum> {
      if (!this::price.isInitialized) {
        this.price = io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>("price", _root, _name)
      }
      return this.price
    }
    fun _currency(): io.ebean.typequery.PString<R> {
      if (!this::currency.isInitialized) {
        this.currency = io.ebean.typequery.PString<R>("currency", _root, _name)
      }
      return this.currency
    }
    fun _multiplier(): io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum> {
      if (!this::multiplier.isInitialized) {
        this.multiplier = io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>("multiplier", _root, _name)
      }
      return this.multiplier
    }
    fun _settlement(): io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum> {
      if (!this::settlement.isInitialized) {
        this.settlement = io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>("settlement", _root, _name)
      }
      return this.settlement
    }
    fun _reportDate(): io.ebean.typequery.PScalarComparable<R, kotlinx.datetime.LocalDate> {
      if (!this::reportDate.isInitialized) {
        this.reportDate = io.ebean.typequery.PScalarComparable<R, kotlinx.datetime.LocalDate>("reportDate", _root, _name)
      }
      return this.reportDate
    }
    fun _commission(): io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum> {
      if (!this::commission.isInitialized) {
        this.commission = io.ebean.typequery.PScalarComparable<R, com.weldenor.trading.common.bignum.XBigNum>("commission", _root, _name)
      }
      return this.commission
    }
    fun _commissionCurrency(): io.ebean.typequery.PString<R> {
      if (!this::commissionCurrency.isInitialized) {
        this.commissionCurrency = io.ebean.typequery.PString<R>("commissionCurrency", _root, _name)
      }
      return this.commissionCurrency
    }
    fun _executionTimestamp(): io.ebean.typequery.PScalarComparable<R, kotlin.time.Instant> {
      if (!this::executionTimestamp.isInitialized) {
        this.executionTimestamp = io.ebean.typequery.PScalarComparable<R, kotlin.time.Instant>("executionTimestamp", _root, _name)
      }
      return this.executionTimestamp
    }
    fun _executionOrder(): io.ebean.typequery.PLong<R> {
      if (!this::executionOrder.isInitialized) {
        this.executionOrder = io.ebean.typequery.PLong<R>("executionOrder", _root, _name)
      }
      return this.executionOrder
    }
    fun _account(): com.weldenor.trading.lot.business.entity.query.QAccountDB.AssocOne<R> {
      if (!this::account.isInitialized) {
        this.account = com.weldenor.trading.lot.business.entity.query.QAccountDB.AssocOne<R>("account", _root, _name)
      }
      return this.account
    }
    fun _symbol(): io.ebean.typequery.PString<R> {
      if (!this::symbol.isInitialized) {
        this.symbol = io.ebean.typequery.PString<R>("symbol", _root, _name)
      }
      return this.symbol
    }
    fun _executions(): QExecutionDB.AssocMany<R> {
      if (!this::executions.isInitialized) {
        this.executions = QExecutionDB.AssocMany<R>("executions", _root, _name)
      }
      return this.executions
    }
    fun _genericContainer(): QGenericContainerDB.AssocOne<R> {
      if (!this::genericContainer.isInitialized) {
        this.genericContainer = QGenericContainerDB.AssocOne<R>("genericContainer", _root, _name)
      }
      return this.genericContainer
    }
  }

  @io.ebean.typequery.AlreadyEnhancedMarker
  @io.ebean.typequery.Generated("io.ebean.querybean.generator")
  @io.ebean.typequery.TypeQueryBean("v1")
  class AssocMany<R> :
    com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB.Assoc<R>, io.ebean.typequery.TQAssocMany<AccountExecutionDB, R, QAccountExecutionDB>, io.ebean.bean.EnhancedTransactional {

    companion object {
      private val profileLocation = ProfileLocation.create()
    }

    /**
     * Construct with name and root.
     */
    constructor(name: String, root: R) : super(name, root) {
    }

    /**
     * Construct with additional path.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {
    }

    fun filterMany(apply: Consumer<QAccountExecutionDB>): R {
      val filterMany = _newExpressionList()
      apply.accept(QAccountExecutionDB(filterMany).setProfileLocation(profileLocation))
      return  _filterMany(filterMany) as R
    }

    /**
     * Set a filter on the query joining to this AssocMany.
     */
    fun filterMany(filter: ExpressionList<AccountExecutionDB>): R {
      return  _filterMany(filter) as R
    }

    fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
      return _filterManyRaw(rawExpressions, *params) as R
    }

    fun isEmpty(): R {
      return _isEmpty() as R
    }

    fun isNotEmpty(): R {
      return _isNotEmpty() as R
    }
  }

  @io.ebean.typequery.AlreadyEnhancedMarker
  @io.ebean.typequery.Generated("io.ebean.querybean.generator")
  @io.ebean.typequery.TypeQueryBean("v1")
  class AssocOne<R> : com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB.Assoc<R> {

    /**
     * Construct with name and root.
     */
    constructor(name: String, root: R) : super(name, root) {
    }

    /**
     * Construct with additional path.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {
    }

  }

  companion object {

    /**
     * Shared instance used to provide property names.
     */
    val _alias = QAccountExecutionDB(true)

    private val profileLocation: ProfileLocation = ProfileLocation.create()

    /**
     * Create a query associated with the Fetch Group.
     */
    fun forFetchGroup(): QAccountExecutionDB {
      val rawQuery = FetchGroup.queryFor(AccountExecutionDB::class.java)
      return QAccountExecutionDB(rawQuery as (Query<AccountExecutionDB>)).setProfileLocation(profileLocation)
    }
  }


}
