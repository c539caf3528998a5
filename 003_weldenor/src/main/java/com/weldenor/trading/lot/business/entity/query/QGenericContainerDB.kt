package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer
import kotlin.uuid.Uuid

/**
 * Query bean for [GenericContainerDB].
 */
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
@AlreadyEnhancedMarker
class QGenericContainerDB : QueryBean<GenericContainerDB, QGenericContainerDB> {

  /**
   * Construct for alias, with all properties created up front.
   */
  private constructor(alias: Boolean) : super(alias) {
    uuidField = PScalarComparable<QGenericContainerDB, Uuid>("uuid", this)
    versionField = PLong<QGenericContainerDB>("version", this)
    valuesField = QGenericValueDB.AssocMany<QGenericContainerDB>("values", this)
    strategyField = QStrategyDB.AssocOne<QGenericContainerDB>("strategy", this)
    tradeField = QTradeDB.AssocOne<QGenericContainerDB>("trade", this)
  }

  /**
   * Construct using the default database.
   */
  constructor () : super(GenericContainerDB::class.java)

  /**
   * Construct for Configured Database.
   */
  constructor (database: Database) : super(GenericContainerDB::class.java, database)

  /**
   * Construct with filter expression list.
   */
  private constructor (filter: ExpressionList<GenericContainerDB>) : super(filter)

  /**
   * Construct for Fetch Group with fetch group query.
   */
  private constructor (fetchGroupQuery: io.ebean.Query<GenericContainerDB>) : super(fetchGroupQuery)

  /**
   * Produce a copy of this query, returning the copy.
   * <p>
   * The copy can be modified and executed independently of the original query.
   * </p>
   */
  override fun copy(): QGenericContainerDB {
    return QGenericContainerDB(query().copy())
  }

  /**
   * The uuid property.
   */
  private var uuidField: PScalarComparable<QGenericContainerDB, Uuid>? = null

  fun _uuid(): PScalarComparable<QGenericContainerDB, Uuid> {
    return uuidField ?: PScalarComparable<QGenericContainerDB, Uuid>("uuid", this).also { uuidField = it }
  }

  /**
   * The uuid property.
   */
  var uuid: PScalarComparable<QGenericContainerDB, Uuid>
      get() { return _uuid() }
      set(value) {
        uuidField = value
      }

  /**
   * The version property.
   */
  private var versionField: PLong<QGenericContainerDB>? = null

  fun _version(): PLong<QGenericContainerDB> {
    return versionField ?: PLong<QGenericContainerDB>("version", this).also { versionField = it }
  }

  /**
   * The version property.
   */
  var version: PLong<QGenericContainerDB>
      get() { return _version() }
      set(value) {
        versionField = value
      }

  /**
   * The values property.
   */
  private var valuesField: QGenericValueDB.AssocMany<QGenericContainerDB>? = null

  fun _values(): QGenericValueDB.AssocMany<QGenericContainerDB> {
    return valuesField ?: QGenericValueDB.AssocMany<QGenericContainerDB>("values", this).also { valuesField = it }
  }

  /**
   * The values property.
   */
  var values: QGenericValueDB.AssocMany<QGenericContainerDB>
      get() { return _values() }
      set(value) {
        valuesField = value
      }

  /**
   * The strategy property.
   */
  private var strategyField: QStrategyDB.AssocOne<QGenericContainerDB>? = null

  fun _strategy(): QStrategyDB.AssocOne<QGenericContainerDB> {
    return strategyField ?: QStrategyDB.AssocOne<QGenericContainerDB>("strategy", this).also { strategyField = it }
  }

  /**
   * The strategy property.
   */
  var strategy: QStrategyDB.AssocOne<QGenericContainerDB>
      get() { return _strategy() }
      set(value) {
        strategyField = value
      }

  /**
   * The trade property.
   */
  private var tradeField: QTradeDB.AssocOne<QGenericContainerDB>? = null

  fun _trade(): QTradeDB.AssocOne<QGenericContainerDB> {
    return tradeField ?: QTradeDB.AssocOne<QGenericContainerDB>("trade", this).also { tradeField = it }
  }

  /**
   * The trade property.
   */
  var trade: QTradeDB.AssocOne<QGenericContainerDB>
      get() { return _trade() }
      set(value) {
        tradeField = value
      }

  /**
   * Assoc One query bean.
   */
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  class AssocOne<R> : QGenericContainerDB.Assoc<R> {
    constructor (name: String, root: R) : super(name, root)
    constructor (name: String, root: R, prefix: String) : super(name, root, prefix)
  }

  /**
   * Assoc Many query bean.
   */
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  class AssocMany<R> : QGenericContainerDB.Assoc<R>, TQAssocMany<GenericContainerDB, R, QGenericContainerDB> {

    companion object {
      private val profileLocation = ProfileLocation.create()
    }
    constructor (name: String, root: R) : super(name, root)
    constructor (name: String, root: R, prefix: String) : super(name, root, prefix)

    /**
     * Filter many by applying expressions to a query bean.
     */
    override fun filterMany(apply: Consumer<QGenericContainerDB>): R {
      val filter = _newExpressionList<GenericContainerDB>()
      apply.accept(QGenericContainerDB(filter).setProfileLocation(profileLocation))
      return _filterMany(filter)
    }

    /**
     * Filter many using a filter expression.
     */
    override fun filterMany(filter: ExpressionList<GenericContainerDB>): R {
      return _filterMany(filter)
    }

    /**
     * Filter using raw expression with bind parameters.
     * <p>
     * For example [expr().raw("a > ? and b < ?", 40, "A123")]
     * </p>
     *
     * @param rawExpressions The raw expression key values to add
     * @param params         The bind parameters
     */
    override fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    /**
     * Is empty.
     */
    override fun isEmpty(): R {
      return _isEmpty()
    }

    /**
     * Not empty.
     */
    override fun isNotEmpty(): R {
      return _isNotEmpty()
    }

  }

  /**
   * Abstract Assoc bean.
   */
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  abstract class Assoc<R> : TQAssocBean<GenericContainerDB, R, QGenericContainerDB> {

    protected constructor (name: String, root: R) : super(name, root)
    protected constructor (name: String, root: R, prefix: String) : super(name, root, prefix)

    /**
     * The uuid property.
     */
    private var uuidField: PScalarComparable<R, Uuid>? = null

    fun _uuid(): PScalarComparable<R, Uuid> {
      return uuidField ?: PScalarComparable<R, Uuid>("uuid", _root, _name).also { uuidField = it }
    }

    /**
     * The uuid property.
     */
    var uuid: PScalarComparable<R, Uuid>
      get() { return _uuid() }
      set(value) {
        uuidField = value
      }

    /**
     * The version property.
     */
    private var versionField: PLong<R>? = null

    fun _version(): PLong<R> {
      return versionField ?: PLong<R>("version", _root, _name).also { versionField = it }
    }

    /**
     * The version property.
     */
    var version: PLong<R>
      get() { return _version() }
      set(value) {
        versionField = value
      }

    /**
     * The values property.
     */
    private var valuesField: QGenericValueDB.AssocMany<R>? = null

    fun _values(): QGenericValueDB.AssocMany<R> {
      return valuesField ?: QGenericValueDB.AssocMany<R>("values", _root, _name).also { valuesField = it }
    }

    /**
     * The values property.
     */
    var values: QGenericValueDB.AssocMany<R>
      get() { return _values() }
      set(value) {
        valuesField = value
      }

    /**
     * The strategy property.
     */
    private var strategyField: QStrategyDB.AssocOne<R>? = null

    fun _strategy(): QStrategyDB.AssocOne<R> {
      return strategyField ?: QStrategyDB.AssocOne<R>("strategy", _root, _name).also { strategyField = it }
    }

    /**
     * The strategy property.
     */
    var strategy: QStrategyDB.AssocOne<R>
      get() { return _strategy() }
      set(value) {
        strategyField = value
      }

    /**
     * The trade property.
     */
    private var tradeField: QTradeDB.AssocOne<R>? = null

    fun _trade(): QTradeDB.AssocOne<R> {
      return tradeField ?: QTradeDB.AssocOne<R>("trade", _root, _name).also { tradeField = it }
    }

    /**
     * The trade property.
     */
    var trade: QTradeDB.AssocOne<R>
      get() { return _trade() }
      set(value) {
        tradeField = value
      }
  }

  companion object {
    /**
     * A shared instance that can be used to reference properties in a type safe manner.
     */
    val _alias: QGenericContainerDB = QGenericContainerDB(true)

    private val profileLocation = ProfileLocation.create()

    /**
     * Create a query bean with fetch group.
     */
    fun forFetchGroup(): QGenericContainerDB {
      val fetchGroupQuery = FetchGroup.queryFor(GenericContainerDB::class.java)
      return QGenericContainerDB(fetchGroupQuery as io.ebean.Query<GenericContainerDB>).setProfileLocation(profileLocation)
    }
  }

}
