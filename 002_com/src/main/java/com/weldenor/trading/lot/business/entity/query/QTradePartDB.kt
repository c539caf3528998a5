package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.TradePartDB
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

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QTradePartDB : QueryBean<TradePartDB, QTradePartDB> {

  companion object : EnhancedTransactional {
    private val profileLocation = ProfileLocation.create()

    // Shared alias instance providing the properties for select and fetch clauses
    val _alias = QTradePartDB(true)

    fun forFetchGroup(): QTradePartDB {
      val q = FetchGroup.queryFor(TradePartDB::class.java)
      return QTradePartDB(q).setProfileLocation(profileLocation)
    }
  }

  @JvmField
  var id: PLong<QTradePartDB>? = null

  fun getId(): PLong<QTradePartDB> {
    return _id()
  }

  fun setId(id: PLong<QTradePartDB>) {
    this.id = id
  }

  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  abstract class Assoc<R> : TQAssocBean<TradePartDB, R, QTradePartDB> {

    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    @JvmField
    var id: PLong<R>? = null

    fun getId(): PLong<R> {
      return _id()
    }

    fun setId(id: PLong<R>) {
      this.id = id
    }

    fun _id(): PLong<R> {
      return id?:PLong<R>("id", _root, _name).also { id = it }
    }
  }

  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocOne<R> : Assoc<R> {

    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
  }

  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocMany<R> : Assoc<R>, TQAssocMany<TradePartDB, R, QTradePartDB>, EnhancedTransactional {
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    private companion object {
      private val profileLocation = ProfileLocation.create()
    }

    override fun filterMany(apply: Consumer<QTradePartDB>): R {
      val expressionList = _newExpressionList()
      apply.accept(QTradePartDB(expressionList).setProfileLocation(profileLocation))
      return _filterMany(expressionList)
    }

    override fun filterMany(filter: ExpressionList<TradePartDB>): R {
      return _filterMany(filter)
    }

    override fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    override fun isEmpty(): R {
      return _isEmpty()
    }

    override fun isNotEmpty(): R {
      return _isNotEmpty()
    }
  }

  constructor() : super(TradePartDB::class.java)

  constructor(database: Database) : super(TradePartDB::class.java, database)

  private constructor(aliasMode: Boolean) : super(aliasMode) {
    id = PLong<QTradePartDB>("id", this)
  }

  private constructor(fetchGroupQuery: Query<TradePartDB>) : super(fetchGroupQuery)

  private constructor(filter: ExpressionList<TradePartDB>) : super(filter)

  override fun copy(): QTradePartDB {
    return QTradePartDB(query().copy())
  }

  fun _id(): PLong<QTradePartDB> {
    return id?:PLong<QTradePartDB>("id", this).also { id = it }
  }

}
