package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.StrategyDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

/**
 * Query bean for StrategyDB.
 *
 */
@AlreadyEnhancedMarker
@Generated(
  value = "io.ebean.querybean.kotlin-generator"
)
@TypeQueryBean(
  value = "v1"
)
class QStrategyDB : QueryBean<StrategyDB, QStrategyDB>  {
  var id: PLong<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = PLong<QStrategyDB>("id", this)
      }
      return field
    }

  var version: PLong<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = PLong<QStrategyDB>("version", this)
      }
      return field
    }

  var name: PString<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = PString<QStrategyDB>("name", this)
      }
      return field
    }

  var description: PString<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = PString<QStrategyDB>("description", this)
      }
      return field
    }

  var ident: PString<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = PString<QStrategyDB>("ident", this)
      }
      return field
    }

  var trades: QTradeDB.AssocMany<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = QTradeDB.AssocMany<QStrategyDB>("trades", this)
      }
      return field
    }

  var archived: PBoolean<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = PBoolean<QStrategyDB>("archived", this)
      }
      return field
    }

  var genericContainer: QGenericContainerDB.AssocOne<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = QGenericContainerDB.AssocOne<QStrategyDB>("genericContainer", this)
      }
      return field
    }

  var user: QUserDB.AssocOne<QStrategyDB>? = null
    get() {
      if (field == null) {
        field = QUserDB.AssocOne<QStrategyDB>("user", this)
      }
      return field
    }

  /**
   * Construct using the default Database.
   */
  constructor() : super(StrategyDB::class.java)

  /**
   * Construct with a given Database.
   */
  constructor(database: Database) : super(StrategyDB::class.java, database)

  /**
   * Construct the alias instance with all properties initialised.
   */
  private constructor(alias: Boolean) : super(alias) {
    this.id = PLong(
        "id", this
      )
    this.version = PLong(
        "version", this
      )
    this.name = PString(
        "name", this
      )
    this.description = PString(
        "description", this
      )
    this.ident = PString(
        "ident", this
      )
    this.trades = QTradeDB.AssocMany(
        "trades", this
      )
    this.archived = PBoolean(
        "archived", this
      )
    this.genericContainer = QGenericContainerDB.AssocOne(
        "genericContainer", this
      )
    this.user = QUserDB.AssocOne(
        "user", this
      )
  }

  /**
   * Construct for a FetchGroup query or a copy.
   */
  private constructor(query: Query<StrategyDB>) : super(query)

  /**
   * Construct with expression list to apply to AssocMany/AssocOne bean.
   */
  private constructor(filter: ExpressionList<StrategyDB>) : super(filter)

  override fun copy(): QStrategyDB {
    return QStrategyDB(
        query().copy()
      )
  }

  fun _id(): PLong<QStrategyDB> {
    return id!!
  }

  fun _version(): PLong<QStrategyDB> {
    return version!!
  }

  fun _name(): PString<QStrategyDB> {
    return name!!
  }

  fun _description(): PString<QStrategyDB> {
    return description!!
  }

  fun _ident(): PString<QStrategyDB> {
    return ident!!
  }

  fun _trades(): QTradeDB.AssocMany<QStrategyDB> {
    return trades!!
  }

  fun _archived(): PBoolean<QStrategyDB> {
    return archived!!
  }

  fun _genericContainer(): QGenericContainerDB.AssocOne<QStrategyDB> {
    return genericContainer!!
  }

  fun _user(): QUserDB.AssocOne<QStrategyDB> {
    return user!!
  }

  /**
   * Base for association query beans.
   */
  @AlreadyEnhancedMarker
  @Generated(
    value = "io.ebean.querybean.generator"
  )
  @TypeQueryBean(
    value = "v1"
  )
  abstract class Assoc<R> : TQAssocBean<StrategyDB, R, QStrategyDB>  {
    var id: PLong<R>? = null
      get() {
        if (field == null) {
          field = PLong<R>("id", _root, _name)
        }
        return field
      }

    var version: PLong<R>? = null
      get() {
        if (field == null) {
          field = PLong<R>("version", _root, _name)
        }
        return field
      }

    var name: PString<R>? = null
      get() {
        if (field == null) {
          field = PString<R>("name", _root, _name)
        }
        return field
      }

    var description: PString<R>? = null
      get() {
        if (field == null) {
          field = PString<R>("description", _root, _name)
        }
        return field
      }

    var ident: PString<R>? = null
      get() {
        if (field == null) {
          field = PString<R>("ident", _root, _name)
        }
        return field
      }

    var trades: QTradeDB.AssocMany<R>? = null
      get() {
        if (field == null) {
          field = QTradeDB.AssocMany<R>("trades", _root, _name)
        }
        return field
      }

    var archived: PBoolean<R>? = null
      get() {
        if (field == null) {
          field = PBoolean<R>("archived", _root, _name)
        }
        return field
      }

    var genericContainer: QGenericContainerDB.AssocOne<R>? = null
      get() {
        if (field == null) {
          field = QGenericContainerDB.AssocOne<R>("genericContainer", _root, _name)
        }
        return field
      }

    var user: QUserDB.AssocOne<R>? = null
      get() {
        if (field == null) {
          field = QUserDB.AssocOne<R>("user", _root, _name)
        }
        return field
      }

    /**
     * Construct with a property name and root bean.
     */
    protected constructor(name: String, root: R) : super(name, root)

    /**
     * Construct with a property name, root bean and prefix.
     */
    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    fun _id(): PLong<R> {
      return id!!
    }

    fun _version(): PLong<R> {
      return version!!
    }

    fun _name(): PString<R> {
      return name!!
    }

    fun _description(): PString<R> {
      return description!!
    }

    fun _ident(): PString<R> {
      return ident!!
    }

    fun _trades(): QTradeDB.AssocMany<R> {
      return trades!!
    }

    fun _archived(): PBoolean<R> {
      return archived!!
    }

    fun _genericContainer(): QGenericContainerDB.AssocOne<R> {
      return genericContainer!!
    }

    fun _user(): QUserDB.AssocOne<R> {
      return user!!
    }
  }

  @AlreadyEnhancedMarker
  @Generated(
    value = "io.ebean.querybean.generator"
  )
  @TypeQueryBean(
    value = "v1"
  )
  class AssocMany<R> : TQAssocMany<StrategyDB, R, QStrategyDB>, Assoc<R>, EnhancedTransactional {
    /**
     * Construct with a property name and root bean.
     */
    constructor(name: String, root: R) : super(name, root) {
    }

    /**
     * Construct with a property name, root bean and prefix.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {
    }

    override fun filterMany(apply: Consumer<QStrategyDB>): R {
      val context = _newExpressionList()
      apply.accept(
          QStrategyDB(
              context
            ).setProfileLocation(profileLocation)
        )
      return _filterMany(context)
    }

    override fun filterMany(filter: ExpressionList<StrategyDB>): R {
      return _filterMany(filter)
    }

    override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    override fun isEmpty(): R {
      return _isEmpty()
    }

    override fun isNotEmpty(): R {
      return _isNotEmpty()
    }

    companion object {
      private val profileLocation = ProfileLocation.create()

    }
  }

  @AlreadyEnhancedMarker
  @Generated(
    value = "io.ebean.querybean.generator"
  )
  @TypeQueryBean(
    value = "v1"
  )
  class AssocOne<R> : Assoc<R> {
    /**
     * Construct with a property name and root bean.
     */
    constructor(name: String, root: R) : super(name, root) {
    }

    /**
     * Construct with a property name, root bean and prefix.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {
    }
  }

  companion object {
    private val profileLocation = ProfileLocation.create()

    val _alias = QStrategyDB(true)

    /**
     * Return a query bean used to build a FetchGroup.
     */
    fun forFetchGroup(): QStrategyDB {
      val query = FetchGroup.queryFor(
        StrategyDB::class.java
      )
      return QStrategyDB(query).setProfileLocation(profileLocation)
    }
  }
}
