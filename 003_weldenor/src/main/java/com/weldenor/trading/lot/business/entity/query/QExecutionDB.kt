package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionDB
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

/**
 * Query bean for ExecutionDB
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
public class QExecutionDB : QueryBean<ExecutionDB, QExecutionDB> {

  @JvmField public var uuid: PScalarComparable<QExecutionDB, Uuid> = PScalarComparable<QExecutionDB, Uuid>("uuid", this)
  @JvmField public var version: PLong<QExecutionDB> = PLong("version", this)
  @JvmField public var timestamp: PScalarComparable<QExecutionDB, Instant> = PScalarComparable<QExecutionDB, Instant>("timestamp", this)
  @JvmField public var symbol: PString<QExecutionDB> = PString("symbol", this)
  @JvmField public var price: PScalarComparable<QExecutionDB, XBigNum> = PScalarComparable<QExecutionDB, XBigNum>("price", this)
  @JvmField public var fxRatePrice: PScalarComparable<QExecutionDB, XBigNum> = PScalarComparable<QExecutionDB, XBigNum>("fxRatePrice", this)
  @JvmField public var currency: PString<QExecutionDB> = PString("currency", this)
  @JvmField public var commission: PScalarComparable<QExecutionDB, XBigNum> = PScalarComparable<QExecutionDB, XBigNum>("commission", this)
  @JvmField public var settlement: PScalarComparable<QExecutionDB, XBigNum> = PScalarComparable<QExecutionDB, XBigNum>("settlement", this)
  @JvmField public var commissionCurrency: PString<QExecutionDB> = PString("commissionCurrency", this)
  @JvmField public var size: PScalarComparable<QExecutionDB, XBigNum> = PScalarComparable<QExecutionDB, XBigNum>("size", this)
  @JvmField public var ident: PString<QExecutionDB> = PString("ident", this)
  @JvmField public var multiplier: PScalarComparable<QExecutionDB, XBigNum> = PScalarComparable<QExecutionDB, XBigNum>("multiplier", this)
  @JvmField public var fxRateCommission: PScalarComparable<QExecutionDB, XBigNum> = PScalarComparable<QExecutionDB, XBigNum>("fxRateCommission", this)
  @JvmField public var account: QAccountDB.AssocOne<QExecutionDB> = QAccountDB.AssocOne("account", this)
  @JvmField public var trade: QTradeDB.AssocOne<QExecutionDB> = QTradeDB.AssocOne("trade", this)
  @JvmField public var part: QPartDB.AssocOne<QExecutionDB> = QPartDB.AssocOne("part", this)
  @JvmField public var step: QStepDB.AssocOne<QExecutionDB> = QStepDB.AssocOne("step", this)
  @JvmField public var associations: QExecutionAssociationDB.AssocMany<QExecutionDB> = QExecutionAssociationDB.AssocMany("associations", this)
  @JvmField public var counterpart: AssocOne<QExecutionDB> = AssocOne("counterpart", this)

  public fun getUuid(): PScalarComparable<QExecutionDB, Uuid> {
    return _uuid()
  }

  public fun setUuid(uuid: PScalarComparable<QExecutionDB, Uuid>) {
    this.uuid = uuid
  }

  public fun getVersion(): PLong<QExecutionDB> {
    return _version()
  }

  public fun setVersion(version: PLong<QExecutionDB>) {
    this.version = version
  }

  public fun getTimestamp(): PScalarComparable<QExecutionDB, Instant> {
    return _timestamp()
  }

  public fun setTimestamp(timestamp: PScalarComparable<QExecutionDB, Instant>) {
    this.timestamp = timestamp
  }

  public fun getSymbol(): PString<QExecutionDB> {
    return _symbol()
  }

  public fun setSymbol(symbol: PString<QExecutionDB>) {
    this.symbol = symbol
  }

  public fun getPrice(): PScalarComparable<QExecutionDB, XBigNum> {
    return _price()
  }

  public fun setPrice(price: PScalarComparable<QExecutionDB, XBigNum>) {
    this.price = price
  }

  public fun getFxRatePrice(): PScalarComparable<QExecutionDB, XBigNum> {
    return _fxRatePrice()
  }

  public fun setFxRatePrice(fxRatePrice: PScalarComparable<QExecutionDB, XBigNum>) {
    this.fxRatePrice = fxRatePrice
  }

  public fun getCurrency(): PString<QExecutionDB> {
    return _currency()
  }

  public fun setCurrency(currency: PString<QExecutionDB>) {
    this.currency = currency
  }

  public fun getCommission(): PScalarComparable<QExecutionDB, XBigNum> {
    return _commission()
  }

  public fun setCommission(commission: PScalarComparable<QExecutionDB, XBigNum>) {
    this.commission = commission
  }

  public fun getSettlement(): PScalarComparable<QExecutionDB, XBigNum> {
    return _settlement()
  }

  public fun setSettlement(settlement: PScalarComparable<QExecutionDB, XBigNum>) {
    this.settlement = settlement
  }

  public fun getCommissionCurrency(): PString<QExecutionDB> {
    return _commissionCurrency()
  }

  public fun setCommissionCurrency(commissionCurrency: PString<QExecutionDB>) {
    this.commissionCurrency = commissionCurrency
  }

  public fun getSize(): PScalarComparable<QExecutionDB, XBigNum> {
    return _size()
  }

  public fun setSize(size: PScalarComparable<QExecutionDB, XBigNum>) {
    this.size = size
  }

  public fun getIdent(): PString<QExecutionDB> {
    return _ident()
  }

  public fun setIdent(ident: PString<QExecutionDB>) {
    this.ident = ident
  }

  public fun getMultiplier(): PScalarComparable<QExecutionDB, XBigNum> {
    return _multiplier()
  }

  public fun setMultiplier(multiplier: PScalarComparable<QExecutionDB, XBigNum>) {
    this.multiplier = multiplier
  }

  public fun getFxRateCommission(): PScalarComparable<QExecutionDB, XBigNum> {
    return _fxRateCommission()
  }

  public fun setFxRateCommission(fxRateCommission: PScalarComparable<QExecutionDB, XBigNum>) {
    this.fxRateCommission = fxRateCommission
  }

  public fun getAccount(): QAccountDB.AssocOne<QExecutionDB> {
    return _account()
  }

  public fun setAccount(account: QAccountDB.AssocOne<QExecutionDB>) {
    this.account = account
  }

  public fun getTrade(): QTradeDB.AssocOne<QExecutionDB> {
    return _trade()
  }

  public fun setTrade(trade: QTradeDB.AssocOne<QExecutionDB>) {
    this.trade = trade
  }

  public fun getPart(): QPartDB.AssocOne<QExecutionDB> {
    return _part()
  }

  public fun setPart(part: QPartDB.AssocOne<QExecutionDB>) {
    this.part = part
  }

  public fun getStep(): QStepDB.AssocOne<QExecutionDB> {
    return _step()
  }

  public fun setStep(step: QStepDB.AssocOne<QExecutionDB>) {
    this.step = step
  }

  public fun getAssociations(): QExecutionAssociationDB.AssocMany<QExecutionDB> {
    return _associations()
  }

  public fun setAssociations(associations: QExecutionAssociationDB.AssocMany<QExecutionDB>) {
    this.associations = associations
  }

  public fun getCounterpart(): AssocOne<QExecutionDB> {
    return _counterpart()
  }

  public fun setCounterpart(counterpart: AssocOne<QExecutionDB>) {
    this.counterpart = counterpart
  }

  /**
   * Construct with default Database.
   */
  public constructor() : super(ExecutionDB::class.java)

  /**
   * Construct with a specific Database (not the default).
   */
  public constructor(database: Database) : super(ExecutionDB::class.java, database)

  /**
   * Construct the shared alias instance with all properties created up front.
   */
  private constructor(alias: Boolean) : super(alias) {
    this.uuid = PScalarComparable("uuid", this)
    this.version = PLong("version", this)
    this.timestamp = PScalarComparable("timestamp", this)
    this.symbol = PString("symbol", this)
    this.price = PScalarComparable("price", this)
    this.fxRatePrice = PScalarComparable("fxRatePrice", this)
    this.currency = PString("currency", this)
    this.commission = PScalarComparable("commission", this)
    this.settlement = PScalarComparable("settlement", this)
    this.commissionCurrency = PString("commissionCurrency", this)
    this.size = PScalarComparable("size", this)
    this.ident = PString("ident", this)
    this.multiplier = PScalarComparable("multiplier", this)
    this.fxRateCommission = PScalarComparable("fxRateCommission", this)
    this.account = QAccountDB.AssocOne("account", this)
    this.trade = QTradeDB.AssocOne("trade", this)
    this.part = QPartDB.AssocOne("part", this)
    this.step = QStepDB.AssocOne("step", this)
    this.associations = QExecutionAssociationDB.AssocMany("associations", this)
    this.counterpart = AssocOne("counterpart", this)
  }

  /**
   * Construct with a given FetchGroup query.
   */
  private constructor(fetchGroupQuery: Query<ExecutionDB>) : super(fetchGroupQuery)

  /**
   * Construct with a given expression list.
   */
  private constructor(filter: ExpressionList<ExecutionDB>) : super(filter)

  /**
   * Copy the query bean.
   */
  public override fun copy(): QExecutionDB {
    return QExecutionDB(query().copy())
  }

  public fun _uuid(): PScalarComparable<QExecutionDB, Uuid> {
    return uuid ?: PScalarComparable<QExecutionDB, Uuid>("uuid", this).also { uuid = it }
  }

  public fun _version(): PLong<QExecutionDB> {
    return version ?: PLong("version", this).also { version = it }
  }

  public fun _timestamp(): PScalarComparable<QExecutionDB, Instant> {
    return timestamp ?: PScalarComparable<QExecutionDB, Instant>("timestamp", this).also { timestamp = it }
  }

  public fun _symbol(): PString<QExecutionDB> {
    return symbol ?: PString("symbol", this).also { symbol = it }
  }

  public fun _price(): PScalarComparable<QExecutionDB, XBigNum> {
    return price ?: PScalarComparable<QExecutionDB, XBigNum>("price", this).also { price = it }
  }

  public fun _fxRatePrice(): PScalarComparable<QExecutionDB, XBigNum> {
    return fxRatePrice ?: PScalarComparable<QExecutionDB, XBigNum>("fxRatePrice", this).also { fxRatePrice = it }
  }

  public fun _currency(): PString<QExecutionDB> {
    return currency ?: PString("currency", this).also { currency = it }
  }

  public fun _commission(): PScalarComparable<QExecutionDB, XBigNum> {
    return commission ?: PScalarComparable<QExecutionDB, XBigNum>("commission", this).also { commission = it }
  }

  public fun _settlement(): PScalarComparable<QExecutionDB, XBigNum> {
    return settlement ?: PScalarComparable<QExecutionDB, XBigNum>("settlement", this).also { settlement = it }
  }

  public fun _commissionCurrency(): PString<QExecutionDB> {
    return commissionCurrency ?: PString("commissionCurrency", this).also { commissionCurrency = it }
  }

  public fun _size(): PScalarComparable<QExecutionDB, XBigNum> {
    return size ?: PScalarComparable<QExecutionDB, XBigNum>("size", this).also { size = it }
  }

  public fun _ident(): PString<QExecutionDB> {
    return ident ?: PString("ident", this).also { ident = it }
  }

  public fun _multiplier(): PScalarComparable<QExecutionDB, XBigNum> {
    return multiplier ?: PScalarComparable<QExecutionDB, XBigNum>("multiplier", this).also { multiplier = it }
  }

  public fun _fxRateCommission(): PScalarComparable<QExecutionDB, XBigNum> {
    return fxRateCommission ?: PScalarComparable<QExecutionDB, XBigNum>("fxRateCommission", this).also { fxRateCommission = it }
  }

  public fun _account(): QAccountDB.AssocOne<QExecutionDB> {
    return account ?: QAccountDB.AssocOne("account", this).also { account = it }
  }

  public fun _trade(): QTradeDB.AssocOne<QExecutionDB> {
    return trade ?: QTradeDB.AssocOne("trade", this).also { trade = it }
  }

  public fun _part(): QPartDB.AssocOne<QExecutionDB> {
    return part ?: QPartDB.AssocOne("part", this).also { part = it }
  }

  public fun _step(): QStepDB.AssocOne<QExecutionDB> {
    return step ?: QStepDB.AssocOne("step", this).also { step = it }
  }

  public fun _associations(): QExecutionAssociationDB.AssocMany<QExecutionDB> {
    return associations ?: QExecutionAssociationDB.AssocMany("associations", this).also { associations = it }
  }

  public fun _counterpart(): AssocOne<QExecutionDB> {
    return counterpart ?: AssocOne("counterpart", this).also { counterpart = it }
  }

  public companion object : EnhancedTransactional {
    /**
     * Shared alias instance.
     */
    public val _alias: QExecutionDB = QExecutionDB(true)

    // Profile location for queries created through this companion.
    private val ebpq0 = ProfileLocation.create()

    /**
     * Return a query bean for use with (fetchGroups)
     */
    public fun forFetchGroup(): QExecutionDB {
      return QExecutionDB(FetchGroup.queryFor(ExecutionDB::class.java)).setProfileLocation(ebpq0)
    }
  }

  /**
   * Query Association bean for ExecutionDB
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  public abstract class Assoc<R> : TQAssocBean<ExecutionDB, R, QExecutionDB> {
    @JvmField public var uuid: PScalarComparable<R, Uuid> = PScalarComparable<R, Uuid>("uuid", _root, _name)
    @JvmField public var version: PLong<R> = PLong("version", _root, _name)
    @JvmField public var timestamp: PScalarComparable<R, Instant> = PScalarComparable<R, Instant>("timestamp", _root, _name)
    @JvmField public var symbol: PString<R> = PString("symbol", _root, _name)
    @JvmField public var price: PScalarComparable<R, XBigNum> = PScalarComparable<R, XBigNum>("price", _root, _name)
    @JvmField public var fxRatePrice: PScalarComparable<R, XBigNum> = PScalarComparable<R, XBigNum>("fxRatePrice", _root, _name)
    @JvmField public var currency: PString<R> = PString("currency", _root, _name)
    @JvmField public var commission: PScalarComparable<R, XBigNum> = PScalarComparable<R, XBigNum>("commission", _root, _name)
    @JvmField public var settlement: PScalarComparable<R, XBigNum> = PScalarComparable<R, XBigNum>("settlement", _root, _name)
    @JvmField public var commissionCurrency: PString<R> = PString("commissionCurrency", _root, _name)
    @JvmField public var size: PScalarComparable<R, XBigNum> = PScalarComparable<R, XBigNum>("size", _root, _name)
    @JvmField public var ident: PString<R> = PString("ident", _root, _name)
    @JvmField public var multiplier: PScalarComparable<R, XBigNum> = PScalarComparable<R, XBigNum>("multiplier", _root, _name)
    @JvmField public var fxRateCommission: PScalarComparable<R, XBigNum> = PScalarComparable<R, XBigNum>("fxRateCommission", _root, _name)
    @JvmField public var account: QAccountDB.AssocOne<R>? = null
    @JvmField public var trade: QTradeDB.AssocOne<R>? = null
    @JvmField public var part: QPartDB.AssocOne<R>? = null
    @JvmField public var step: QStepDB.AssocOne<R>? = null
    @JvmField public var associations: QExecutionAssociationDB.AssocMany<R>? = null
    @JvmField public var counterpart: AssocOne<R>? = null

    public fun getUuid(): PScalarComparable<R, Uuid> {
      return _uuid()
    }

    public fun setUuid(uuid: PScalarComparable<R, Uuid>) {
      this.uuid = uuid
    }

    public fun getVersion(): PLong<R> {
      return _version()
    }

    public fun setVersion(version: PLong<R>) {
      this.version = version
    }

    public fun getTimestamp(): PScalarComparable<R, Instant> {
      return _timestamp()
    }

    public fun setTimestamp(timestamp: PScalarComparable<R, Instant>) {
      this.timestamp = timestamp
    }

    public fun getSymbol(): PString<R> {
      return _symbol()
    }

    public fun setSymbol(symbol: PString<R>) {
      this.symbol = symbol
    }

    public fun getPrice(): PScalarComparable<R, XBigNum> {
      return _price()
    }

    public fun setPrice(price: PScalarComparable<R, XBigNum>) {
      this.price = price
    }

    public fun getFxRatePrice(): PScalarComparable<R, XBigNum> {
      return _fxRatePrice()
    }

    public fun setFxRatePrice(fxRatePrice: PScalarComparable<R, XBigNum>) {
      this.fxRatePrice = fxRatePrice
    }

    public fun getCurrency(): PString<R> {
      return _currency()
    }

    public fun setCurrency(currency: PString<R>) {
      this.currency = currency
    }

    public fun getCommission(): PScalarComparable<R, XBigNum> {
      return _commission()
    }

    public fun setCommission(commission: PScalarComparable<R, XBigNum>) {
      this.commission = commission
    }

    public fun getSettlement(): PScalarComparable<R, XBigNum> {
      return _settlement()
    }

    public fun setSettlement(settlement: PScalarComparable<R, XBigNum>) {
      this.settlement = settlement
    }

    public fun getCommissionCurrency(): PString<R> {
      return _commissionCurrency()
    }

    public fun setCommissionCurrency(commissionCurrency: PString<R>) {
      this.commissionCurrency = commissionCurrency
    }

    public fun getSize(): PScalarComparable<R, XBigNum> {
      return _size()
    }

    public fun setSize(size: PScalarComparable<R, XBigNum>) {
      this.size = size
    }

    public fun getIdent(): PString<R> {
      return _ident()
    }

    public fun setIdent(ident: PString<R>) {
      this.ident = ident
    }

    public fun getMultiplier(): PScalarComparable<R, XBigNum> {
      return _multiplier()
    }

    public fun setMultiplier(multiplier: PScalarComparable<R, XBigNum>) {
      this.multiplier = multiplier
    }

    public fun getFxRateCommission(): PScalarComparable<R, XBigNum> {
      return _fxRateCommission()
    }

    public fun setFxRateCommission(fxRateCommission: PScalarComparable<R, XBigNum>) {
      this.fxRateCommission = fxRateCommission
    }

    public fun getAccount(): QAccountDB.AssocOne<R> {
      return _account()
    }

    public fun setAccount(account: QAccountDB.AssocOne<R>) {
      this.account = account
    }

    public fun getTrade(): QTradeDB.AssocOne<R> {
      return _trade()
    }

    public fun setTrade(trade: QTradeDB.AssocOne<R>) {
      this.trade = trade
    }

    public fun getPart(): QPartDB.AssocOne<R> {
      return _part()
    }

    public fun setPart(part: QPartDB.AssocOne<R>) {
      this.part = part
    }

    public fun getStep(): QStepDB.AssocOne<R> {
      return _step()
    }

    public fun setStep(step: QStepDB.AssocOne<R>) {
      this.step = step
    }

    public fun getAssociations(): QExecutionAssociationDB.AssocMany<R> {
      return _associations()
    }

    public fun setAssociations(associations: QExecutionAssociationDB.AssocMany<R>) {
      this.associations = associations
    }

    public fun getCounterpart(): AssocOne<R> {
      return _counterpart()
    }

    public fun setCounterpart(counterpart: AssocOne<R>) {
      this.counterpart = counterpart
    }

    protected constructor(name: String, root: R) : super(name, root)
    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    public fun _uuid(): PScalarComparable<R, Uuid> {
      return uuid ?: PScalarComparable<R, Uuid>("uuid", _root, _name).also { uuid = it }
    }

    public fun _version(): PLong<R> {
      return version ?: PLong("version", _root, _name).also { version = it }
    }

    public fun _timestamp(): PScalarComparable<R, Instant> {
      return timestamp ?: PScalarComparable<R, Instant>("timestamp", _root, _name).also { timestamp = it }
    }

    public fun _symbol(): PString<R> {
      return symbol ?: PString("symbol", _root, _name).also { symbol = it }
    }

    public fun _price(): PScalarComparable<R, XBigNum> {
      return price ?: PScalarComparable<R, XBigNum>("price", _root, _name).also { price = it }
    }

    public fun _fxRatePrice(): PScalarComparable<R, XBigNum> {
      return fxRatePrice ?: PScalarComparable<R, XBigNum>("fxRatePrice", _root, _name).also { fxRatePrice = it }
    }

    public fun _currency(): PString<R> {
      return currency ?: PString("currency", _root, _name).also { currency = it }
    }

    public fun _commission(): PScalarComparable<R, XBigNum> {
      return commission ?: PScalarComparable<R, XBigNum>("commission", _root, _name).also { commission = it }
    }

    public fun _settlement(): PScalarComparable<R, XBigNum> {
      return settlement ?: PScalarComparable<R, XBigNum>("settlement", _root, _name).also { settlement = it }
    }

    public fun _commissionCurrency(): PString<R> {
      return commissionCurrency ?: PString("commissionCurrency", _root, _name).also { commissionCurrency = it }
    }

    public fun _size(): PScalarComparable<R, XBigNum> {
      return size ?: PScalarComparable<R, XBigNum>("size", _root, _name).also { size = it }
    }

    public fun _ident(): PString<R> {
      return ident ?: PString("ident", _root, _name).also { ident = it }
    }

    public fun _multiplier(): PScalarComparable<R, XBigNum> {
      return multiplier ?: PScalarComparable<R, XBigNum>("multiplier", _root, _name).also { multiplier = it }
    }

    public fun _fxRateCommission(): PScalarComparable<R, XBigNum> {
      return fxRateCommission ?: PScalarComparable<R, XBigNum>("fxRateCommission", _root, _name).also { fxRateCommission = it }
    }

    public fun _account(): QAccountDB.AssocOne<R> {
      return account ?: QAccountDB.AssocOne("account", _root, _name).also { account = it }
    }

    public fun _trade(): QTradeDB.AssocOne<R> {
      return trade ?: QTradeDB.AssocOne("trade", _root, _name).also { trade = it }
    }

    public fun _part(): QPartDB.AssocOne<R> {
      return part ?: QPartDB.AssocOne("part", _root, _name).also { part = it }
    }

    public fun _step(): QStepDB.AssocOne<R> {
      return step ?: QStepDB.AssocOne("step", _root, _name).also { step = it }
    }

    public fun _associations(): QExecutionAssociationDB.AssocMany<R> {
      return associations ?: QExecutionAssociationDB.AssocMany("associations", _root, _name).also { associations = it }
    }

    public fun _counterpart(): AssocOne<R> {
      return counterpart ?: AssocOne("counterpart", _root, _name).also { counterpart = it }
    }
  }

  /**
   * Query One Association bean for ExecutionDB
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  public class AssocOne<R> : Assoc<R> {
    public constructor(name: String, root: R) : super(name, root)
    public constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
  }

  /**
   * Query Many Association bean for ExecutionDB
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  public class AssocMany<R> : Assoc<R>, TQAssocMany<ExecutionDB, R, QExecutionDB>, EnhancedTransactional {
    public constructor(name: String, root: R) : super(name, root)
    public constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    public override fun filterMany(apply: Consumer<QExecutionDB>): R {
      val list: ExpressionList<ExecutionDB> = _newExpressionList()
      apply.accept(QExecutionDB(list).setProfileLocation(ebpq0))
      return _filterMany(list)
    }

    public override fun filterMany(filter: ExpressionList<ExecutionDB>): R {
      return _filterMany(filter)
    }

    public override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    public override fun isEmpty(): R {
      return _isEmpty()
    }

    public override fun isNotEmpty(): R {
      return _isNotEmpty()
    }

    public companion object {
      // Profile location for filterMany queries.
      private val ebpq0 = ProfileLocation.create()
    }
  }
}
