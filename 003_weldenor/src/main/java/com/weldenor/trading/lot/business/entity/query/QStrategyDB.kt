package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.StrategyDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

import kotlin.uuid.Uuid

/**
 * Query bean for [StrategyDB].
 *
 * THIS IS AN EBEAN GENERATED TYPE QUERY BEAN - DO NOT MODIFY
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
public class QStrategyDB : QueryBean<StrategyDB,QStrategyDB> {

  // Property paths are created lazily on first access.
  public var uuid: PScalarComparable<QStrategyDB,Uuid> = PScalarComparable("uuid", this)
    get() {
      if (field == null) field = PScalarComparable("uuid", this)
      return field
    }
  public var version: PLong<QStrategyDB> = PLong("version", this)
    get() {
      if (field == null) field = PLong("version", this)
      return field
    }
  public var name: PString<QStrategyDB> = PString("name", this)
    get() {
      if (field == null) field = PString("name", this)
      return field
    }
  public var description: PString<QStrategyDB> = PString("description", this)
    get() {
      if (field == null) field = PString("description", this)
      return field
    }
  public var ident: PString<QStrategyDB> = PString("ident", this)
    get() {
      if (field == null) field = PString("ident", this)
      return field
    }
  public var trades: QTradeDB.AssocMany<QStrategyDB> = QTradeDB.AssocMany("trades", this)
    get() {
      if (field == null) field = QTradeDB.AssocMany("trades", this)
      return field
    }
  public var archived: PBoolean<QStrategyDB> = PBoolean("archived", this)
    get() {
      if (field == null) field = PBoolean("archived", this)
      return field
    }
  public var genericContainer: QGenericContainerDB.AssocOne<QStrategyDB> = QGenericContainerDB.AssocOne("genericContainer", this)
    get() {
      if (field == null) field = QGenericContainerDB.AssocOne("genericContainer", this)
      return field
    }

  /**
   * Construct a new query bean.
   */
  public constructor() : super(StrategyDB::class.java)

  /**
   * Construct with a database.
   */
  public constructor(database: Database) : super(StrategyDB::class.java, database)

  /**
   * Construct for an alias.
   */
  private constructor(alias : Boolean) : super(alias) {
    uuid = PScalarComparable("uuid", this)
    version = PLong("version", this)
    name = PString("name", this)
    description = PString("description", this)
    ident = PString("ident", this)
    trades = QTradeDB.AssocMany("trades", this)
    archived = PBoolean("archived", this)
    genericContainer = QGenericContainerDB.AssocOne("genericContainer", this)
  }

  /**
   * Construct with an existing expression list.
   */
  private constructor(filter: ExpressionList<StrategyDB>) : super(filter)

  /**
   * Construct generic from query.
   */
  private constructor(query: Query<StrategyDB>) : super(query)

  override fun copy(): QStrategyDB {
    return QStrategyDB(query().copy())
  }

  public fun _uuid(): PScalarComparable<QStrategyDB,Uuid> {
    return uuid!!
  }

  public fun _version(): PLong<QStrategyDB> {
    return version!!
  }

  public fun _name(): PString<QStrategyDB> {
    return name!!
  }

  public fun _description(): PString<QStrategyDB> {
    return description!!
  }

  public fun _ident(): PString<QStrategyDB> {
    return ident!!
  }

  public fun _trades(): QTradeDB.AssocMany<QStrategyDB> {
    return trades!!
  }

  public fun _archived(): PBoolean<QStrategyDB> {
    return archived!!
  }

  public fun _genericContainer(): QGenericContainerDB.AssocOne<QStrategyDB> {
    return genericContainer!!
  }

  /**
   * Assoc query bean base.
   */
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  public abstract class Assoc<R> : TQAssocBean<StrategyDB,R,QStrategyDB> {

    // Property paths are created lazily on first access.
    public var uuid: PScalarComparable<R,Uuid> = PScalarComparable("uuid", _root, _name)
      get() {
        if (field == null) field = PScalarComparable("uuid", _root, _name)
        return field
      }
    public var version: PLong<R> = PLong("version", _root, _name)
      get() {
        if (field == null) field = PLong("version", _root, _name)
        return field
      }
    public var name: PString<R> = PString("name", _root, _name)
      get() {
        if (field == null) field = PString("name", _root, _name)
        return field
      }
    public var description: PString<R> = PString("description", _root, _name)
      get() {
        if (field == null) field = PString("description", _root, _name)
        return field
      }
    public var ident: PString<R> = PString("ident", _root, _name)
      get() {
        if (field == null) field = PString("ident", _root, _name)
        return field
      }
    public var trades: QTradeDB.AssocMany<R>? = null
      get() {
        if (field == null) field = QTradeDB.AssocMany("trades", _root, _name)
        return field
      }
    public var archived: PBoolean<R> = PBoolean("archived", _root, _name)
      get() {
        if (field == null) field = PBoolean("archived", _root, _name)
        return field
      }
    public var genericContainer: QGenericContainerDB.AssocOne<R>? = null
      get() {
        if (field == null) field = QGenericContainerDB.AssocOne("genericContainer", _root, _name)
        return field
      }

    /**
     * Construct with property name and root instance.
     */
    protected constructor(name : String, root : R) : super(name, root)

    /**
     * Construct with property name, root instance and path prefix.
     */
    protected constructor(name : String, root : R, prefix : String) : super(name, root, prefix)

    public fun _uuid() : PScalarComparable<R,Uuid> {
      return uuid!!
    }

    public fun _version() : PLong<R> {
      return version!!
    }

    public fun _name() : PString<R> {
      return name!!
    }

    public fun _description() : PString<R> {
      return description!!
    }

    public fun _ident() : PString<R> {
      return ident!!
    }

    public fun _trades() : QTradeDB.AssocMany<R> {
      return trades!!
    }

    public fun _archived() : PBoolean<R> {
      return archived!!
    }

    public fun _genericContainer() : QGenericContainerDB.AssocOne<R> {
      return genericContainer!!
    }

  }

  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  public class AssocMany<R> : Assoc<R>, TQAssocMany<StrategyDB,R,QStrategyDB>, io.ebean.bean.EnhancedTransactional {

    /**
     * Construct with property name and root instance.
     */
    public constructor(name : String, root : R) : super(name, root)

    /**
     * Construct with property name, root instance and path prefix.
     */
    public constructor(name : String, root : R, prefix : String) : super(name, root, prefix)

    public override fun filterMany(apply : Consumer<QStrategyDB>) : R {
      val list = _newExpressionList<StrategyDB>()
      apply.accept(QStrategyDB(list).setProfileLocation(_ebpq0))
      return _filterMany(list)
    }

    public override fun filterMany(filter: ExpressionList<StrategyDB>) : R {
      return _filterMany(filter)
    }

    public override fun filterManyRaw(rawExpressions : kotlin.String, vararg params : Any) : R {
      return _filterManyRaw(rawExpressions, *params)
    }

    public override fun isEmpty() : R {
      return _isEmpty()
    }

    public override fun isNotEmpty() : R {
      return _isNotEmpty()
    }

    private companion object {
      private val _ebpq0: ProfileLocation = ProfileLocation.create()
    }

  }

  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  public class AssocOne<R> : Assoc<R> {

    /**
     * Construct with property name and root instance.
     */
    public constructor(name : String, root : R) : super(name, root)

    /**
     * Construct with property name, root instance and path prefix.
     */
    public constructor(name : String, root : R, prefix : String) : super(name, root, prefix)

  }

  public companion object : io.ebean.bean.EnhancedTransactional {

    /**
     * Query alias for [StrategyDB].
     */
    public val _alias: QStrategyDB = QStrategyDB(true)

    public fun forFetchGroup() : QStrategyDB {
      return QStrategyDB(FetchGroup.queryFor(StrategyDB::class.java)).setProfileLocation(_ebpq0)
    }

    private val _ebpq0: ProfileLocation = ProfileLocation.create()
  }
}
