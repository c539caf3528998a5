package com.weldenor.trading.lot.business.entity.query

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PInteger
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import java.util.function.Consumer

/**
 * A Query bean for SymbolListItemDB.
 */
@AlreadyEnhancedMarker
@Generated(value = ["io.ebean.querybean.kotlin-generator"])
@TypeQueryBean("v1")
class QSymbolListItemDB : QueryBean<com.weldenor.trading.lot.business.entity.SymbolListItemDB, QSymbolListItemDB> {

  // Backing fields, created lazily by the _xxx() accessors below
  private var idField : PLong<QSymbolListItemDB>? = null
  var id : PLong<QSymbolListItemDB>
  get() = _id()
  set(value) { idField = value }
  private var versionField : PLong<QSymbolListItemDB>? = null
  var version : PLong<QSymbolListItemDB>
  get() = _version()
  set(value) { versionField = value }
  private var symbolField : PString<QSymbolListItemDB>? = null
  var symbol : PString<QSymbolListItemDB>
  get() = _symbol()
  set(value) { symbolField = value }
  private var listField : QSymbolListDB.AssocOne<QSymbolListItemDB>? = null
  var list : QSymbolListDB.AssocOne<QSymbolListItemDB>
  get() = _list()
  set(value) { listField = value }
  private var positionField : PInteger<QSymbolListItemDB>? = null
  var position : PInteger<QSymbolListItemDB>
  get() = _position()
  set(value) { positionField = value }

  constructor(): super(com.weldenor.trading.lot.business.entity.SymbolListItemDB::class.java){
  }

  constructor(database: Database): super(com.weldenor.trading.lot.business.entity.SymbolListItemDB::class.java, database){
  }

  private constructor(alias: Boolean) : super(alias){	
    id = PLong("id", this)
    version = PLong("version", this)
    symbol = PString("symbol", this)
    list = QSymbolListDB.AssocOne("list", this)
    position = PInteger("position", this)
  }

  private constructor(fetchGroupQuery: Query<com.weldenor.trading.lot.business.entity.SymbolListItemDB>): super(fetchGroupQuery)

  private constructor(filter: ExpressionList<com.weldenor.trading.lot.business.entity.SymbolListItemDB>): super(filter)

  override fun copy() = QSymbolListItemDB(query().copy())

  fun _id(): PLong<QSymbolListItemDB> {
    if (idField == null) {
      idField = PLong("id", this)
    }
    return idField!!
  }

  fun _version(): PLong<QSymbolListItemDB> {
    if (versionField == null) {
      versionField = PLong("version", this)
    }
    return versionField!!
  }

  fun _symbol(): PString<QSymbolListItemDB> {
    if (symbolField == null) {
      symbolField = PString("symbol", this)
    }
    return symbolField!!
  }

  fun _list(): QSymbolListDB.AssocOne<QSymbolListItemDB> {
    if (listField == null) {
      listField = QSymbolListDB.AssocOne("list", this)
    }
    return listField!!
  }

  fun _position(): PInteger<QSymbolListItemDB> {
    if (positionField == null) {
      positionField = PInteger("position", this)
    }
    return positionField!!
  }


  /**
   * Base Assoc class for many and one cases.
   */
  @AlreadyEnhancedMarker
  @Generated(value = ["io.ebean.querybean.generator"])
  @TypeQueryBean("v1")
  abstract class Assoc<R>: TQAssocBean<com.weldenor.trading.lot.business.entity.SymbolListItemDB, R, QSymbolListItemDB> {

    private var idField : PLong<R>? = null
    var id : PLong<R>
    get() = _id()
    set(value) { idField = value }
    private var versionField : PLong<R>? = null
    var version : PLong<R>
    get() = _version()
    set(value) { versionField = value }
    private var symbolField : PString<R>? = null
    var symbol : PString<R>
    get() = _symbol()
    set(value) { symbolField = value }
    private var listField : QSymbolListDB.AssocOne<R>? = null
    var list : QSymbolListDB.AssocOne<R>
    get() = _list()
    set(value) { listField = value }
    private var positionField : PInteger<R>? = null
    var position : PInteger<R>
    get() = _position()
    set(value) { positionField = value }

    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    open fun _id(): PLong<R> {
      if (idField == null) {
        idField = PLong("id", _root, _name)
      }
      return idField!!
    }

    open fun _version(): PLong<R> {
      if (versionField == null) {
        versionField = PLong("version", _root, _name)
      }
      return versionField!!
    }

    open fun _symbol(): PString<R> {
      if (symbolField == null) {
        symbolField = PString("symbol", _root, _name)
      }
      return symbolField!!
    }

    open fun _list(): QSymbolListDB.AssocOne<R> {
      if (listField == null) {
        listField = QSymbolListDB.AssocOne("list", _root, _name)
      }
      return listField!!
    }

    open fun _position(): PInteger<R> {
      if (positionField == null) {
        positionField = PInteger("position", _root, _name)
      }
      return positionField!!
    }

  }

  /**
   * Assoc Many bean type.
   */
  @AlreadyEnhancedMarker
  @Generated(value = ["io.ebean.querybean.generator"])
  @TypeQueryBean("v1")
  class AssocMany<R>: Assoc<R>, TQAssocMany<com.weldenor.trading.lot.business.entity.SymbolListItemDB, R, QSymbolListItemDB>, EnhancedTransactional {

    companion object {
      private val ebpq0 = ProfileLocation.create()
    }

    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    override fun isEmpty(): R {
      return _isEmpty()
    }

    override fun isNotEmpty(): R {
      return _isNotEmpty()
    }

    override fun filterMany(filter: ExpressionList<com.weldenor.trading.lot.business.entity.SymbolListItemDB>): R {
      return _filterMany(filter)
    }

    override fun filterMany(apply: Consumer<QSymbolListItemDB>): R {
      val list = _newExpressionList()
      apply.accept(QSymbolListItemDB(list).setProfileLocation(ebpq0))
      return _filterMany(list)
    }

    override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
      return _filterManyRaw(rawExpressions, *params)
    }

  }

  /**
   * Assoc One bean type.
   */
  @AlreadyEnhancedMarker
  @Generated(value = ["io.ebean.querybean.generator"])
  @TypeQueryBean("v1")
  class AssocOne<R>: Assoc<R> {

    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

  }

  companion object: EnhancedTransactional {

    private val ebpq0 = ProfileLocation.create()

    /**
     * Shared query bean instance that is an alias.
     */
    val _alias = QSymbolListItemDB(true)

    /**
     * Create a query bean suitable for fetch group.
     */
    fun forFetchGroup(): QSymbolListItemDB {
      val fetchGroupQuery = FetchGroup.queryFor(com.weldenor.trading.lot.business.entity.SymbolListItemDB::class.java)
      return QSymbolListItemDB(fetchGroupQuery).setProfileLocation(ebpq0)

    }  
  }

}
