package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.PartDB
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
import kotlin.uuid.Uuid

@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
@AlreadyEnhancedMarker
class QPartDB : QueryBean<PartDB, QPartDB> {
  lateinit var uuid: PScalarComparable<QPartDB, Uuid>
  lateinit var version: PLong<QPartDB>
  lateinit var name: PString<QPartDB>
  lateinit var description: PString<QPartDB>
  lateinit var trade: QTradeDB.AssocOne<QPartDB>
  lateinit var executions: QExecutionDB.AssocMany<QPartDB>

  constructor()  : super(PartDB::class.java)

  constructor(database: Database) : super(PartDB::class.java, database)

  private constructor(alias: Boolean) : super(alias)
  init {
    this.uuid =  PScalarComparable(
      "uuid",
      this
)
    this.version =  PLong(
      "version",
      this
)
    this.name =  PString(
      "name",
      this
)
    this.description =  PString(
      "description",
      this
)
    this.trade =  QTradeDB.AssocOne(
      "trade",
      this
)
    this.executions =  QExecutionDB.AssocMany(
      "executions",
      this
)
  }

  private constructor(fetchGroupQuery: Query<PartDB>) : super(fetchGroupQuery)

  private constructor(filter: ExpressionList<PartDB>) : super(filter)

  override fun copy(): QPartDB  = QPartDB(
    query().copy()
)

  // Property accessors create their query property on first use
  fun _uuid(): PScalarComparable<QPartDB, Uuid> {
    if (!::uuid.isInitialized) {
      this.uuid =  PScalarComparable<QPartDB, Uuid>("uuid", this)
    }
    return uuid
  }

  fun _version(): PLong<QPartDB> {
    if (!::version.isInitialized) {
      this.version =  PLong<QPartDB>("version", this)
    }
    return version
  }

  fun _name(): PString<QPartDB> {
    if (!::name.isInitialized) {
      this.name =  PString<QPartDB>("name", this)
    }
    return name
  }

  fun _description(): PString<QPartDB> {
    if (!::description.isInitialized) {
      this.description =  PString<QPartDB>("description", this)
    }
    return description
  }

  fun _trade(): QTradeDB.AssocOne<QPartDB> {
    if (!::trade.isInitialized) {
      this.trade =  QTradeDB.AssocOne<QPartDB>("trade", this)
    }
    return trade
  }

  fun _executions(): QExecutionDB.AssocMany<QPartDB> {
    if (!::executions.isInitialized) {
      this.executions =  QExecutionDB.AssocMany<QPartDB>("executions", this)
    }
    return executions
  }

  companion object : EnhancedTransactional {
    private var profileLocation: ProfileLocation = ProfileLocation.create()

    // Shared alias instance providing properties for select and fetch clauses
    val _alias: QPartDB = QPartDB(true)

    fun forFetchGroup(): QPartDB  = QPartDB(
      FetchGroup.queryFor(PartDB::class.java)
).setProfileLocation(profileLocation)
  }

  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  abstract class Assoc<R> : TQAssocBean<PartDB, R, QPartDB> {
    lateinit var uuid: PScalarComparable<R, Uuid>
    lateinit var version: PLong<R>
    lateinit var name: PString<R>
    lateinit var description: PString<R>
    lateinit var trade: QTradeDB.AssocOne<R>
    lateinit var executions: QExecutionDB.AssocMany<R>

    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    // Properties are created for every constructor, so direct access (q.x.name.eq) works like _x().
    init { _uuid(); _version(); _name(); _description(); _trade(); _executions() }

    fun _uuid(): PScalarComparable<R, Uuid> {
      if (!::uuid.isInitialized) {
        this.uuid =  PScalarComparable<R, Uuid>("uuid", _root, _name)
      }
      return uuid
    }

    fun _version(): PLong<R> {
      if (!::version.isInitialized) {
        this.version =  PLong<R>("version", _root, _name)
      }
      return version
    }

    fun _name(): PString<R> {
      if (!::name.isInitialized) {
        this.name =  PString<R>("name", _root, _name)
      }
      return name
    }

    fun _description(): PString<R> {
      if (!::description.isInitialized) {
        this.description =  PString<R>("description", _root, _name)
      }
      return description
    }

    fun _trade(): QTradeDB.AssocOne<R> {
      if (!::trade.isInitialized) {
        this.trade =  QTradeDB.AssocOne<R>("trade", _root, _name)
      }
      return trade
    }

    fun _executions(): QExecutionDB.AssocMany<R> {
      if (!::executions.isInitialized) {
        this.executions =  QExecutionDB.AssocMany<R>("executions", _root, _name)
      }
      return executions
    }
  }

  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  class AssocMany<R> : QPartDB.Assoc<R>, TQAssocMany<PartDB, R, QPartDB>, EnhancedTransactional {
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    override fun filterMany(apply: Consumer<QPartDB>): R {
      val filter = _newExpressionList<PartDB>()
      apply.accept(QPartDB(filter).setProfileLocation(profileLocation))
      return _filterMany(filter)
    }

    override fun filterMany(filter: ExpressionList<PartDB>): R = _filterMany(filter)

    override fun filterManyRaw(rawExpressions: String, vararg params: Any): R = _filterManyRaw(rawExpressions,
         *params)

    override fun isEmpty(): R = _isEmpty()

    override fun isNotEmpty(): R = _isNotEmpty()

    companion object : EnhancedTransactional {
      private var profileLocation: ProfileLocation = ProfileLocation.create()
    }
  }

  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  class AssocOne<R> : QPartDB.Assoc<R> {
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
  }
}
