package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.ExchangeSymbolDB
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
 * A query bean for entity <code>ExchangeSymbolDB</code>.
 *
 * THIS IS A GENERATED OBJECT, DO NOT MODIFY THIS CLASS.
 */
@AlreadyEnhancedMarker
@TypeQueryBean("v1")
@Generated(value = ["io.ebean.querybean.kotlin-generator"])
class QExchangeSymbolDB : QueryBean<ExchangeSymbolDB, QExchangeSymbolDB> {

  companion object : EnhancedTransactional {

    private val _alias = QExchangeSymbolDB(true)

    private lateinit var profileLocation : ProfileLocation

    init {
      initProfileLocations()
    }

    /**
     * Return a shared alias instance for use with static DSL.
     */
    fun get_alias() : QExchangeSymbolDB {
      return _alias
    }

    /**
     * Return a query bean based on a FetchGroup query.
     */
    fun forFetchGroup() : QExchangeSymbolDB {
      val query = FetchGroup.queryFor(ExchangeSymbolDB::class.java)
      return QExchangeSymbolDB(query).setProfileLocation(profileLocation)
    }

    /**
     * Initialise profile locations.
     */
    private fun initProfileLocations() {
      profileLocation = ProfileLocation.create()
    }
  }

  var id: PLong<QExchangeSymbolDB>
    get() = _id()
    set(value) {
      idField = value
    }
  private var idField : PLong<QExchangeSymbolDB>? = null

  var version: PLong<QExchangeSymbolDB>
    get() = _version()
    set(value) {
      versionField = value
    }
  private var versionField : PLong<QExchangeSymbolDB>? = null

  var exchange: QExchangeDB.AssocOne<QExchangeSymbolDB>
    get() = _exchange()
    set(value) {
      exchangeField = value
    }
  private var exchangeField : QExchangeDB.AssocOne<QExchangeSymbolDB>? = null

  var symbol: QSymbolDB.AssocOne<QExchangeSymbolDB>
    get() = _symbol()
    set(value) {
      symbolField = value
    }
  private var symbolField : QSymbolDB.AssocOne<QExchangeSymbolDB>? = null

  var genericContainer: QGenericContainerDB.AssocOne<QExchangeSymbolDB>
    get() = _genericContainer()
    set(value) {
      genericContainerField = value
    }
  private var genericContainerField : QGenericContainerDB.AssocOne<QExchangeSymbolDB>? = null

  /**
   * Construct with a default alias.
   */
  constructor() : super(ExchangeSymbolDB::class.java)

  /**
   * Construct using a Database.
   */
  constructor(database: Database) : super(ExchangeSymbolDB::class.java, database)

  /**
   * Construct with an alias.
   */
  private constructor(alias: Boolean) : super(alias) {
    this.idField = PLong("id", this)
    this.versionField = PLong("version", this)
    this.exchangeField = QExchangeDB.AssocOne("exchange", this)
    this.symbolField = QSymbolDB.AssocOne("symbol", this)
    this.genericContainerField = QGenericContainerDB.AssocOne("genericContainer", this)
  }

  /**
   * Construct with a given FetchGroup query.
   */
  private constructor(fetchGroupQuery: Query<ExchangeSymbolDB>) : super(fetchGroupQuery)

  /**
   * Construct with a given filter expression.
   */
  private constructor(filter: ExpressionList<ExchangeSymbolDB>) : super(filter)

  /**
   * Return a query bean over a copy of the underlying query.
   */
  override fun copy(): QExchangeSymbolDB {
    return QExchangeSymbolDB(query().copy())
  }

  /**
   * Return the id property, creating it on first use.
   */
  fun _id() : PLong<QExchangeSymbolDB> {
    if (idField == null) {
      this.idField = PLong("id", this)
    }
    return idField!!
  }

  /**
   * Return the version property, creating it on first use.
   */
  fun _version() : PLong<QExchangeSymbolDB> {
    if (versionField == null) {
      this.versionField = PLong("version", this)
    }
    return versionField!!
  }

  /**
   * Return the exchange association, creating it on first use.
   */
  fun _exchange() : QExchangeDB.AssocOne<QExchangeSymbolDB> {
    if (exchangeField == null) {
      this.exchangeField = QExchangeDB.AssocOne("exchange", this)
    }
    return exchangeField!!
  }

  /**
   * Return the symbol association, creating it on first use.
   */
  fun _symbol() : QSymbolDB.AssocOne<QExchangeSymbolDB> {
    if (symbolField == null) {
      this.symbolField = QSymbolDB.AssocOne("symbol", this)
    }
    return symbolField!!
  }

  /**
   * Return the genericContainer association, creating it on first use.
   */
  fun _genericContainer() : QGenericContainerDB.AssocOne<QExchangeSymbolDB> {
    if (genericContainerField == null) {
      this.genericContainerField = QGenericContainerDB.AssocOne("genericContainer", this)
    }
    return genericContainerField!!
  }

  @AlreadyEnhancedMarker
  @TypeQueryBean("v1")
  @Generated(value = ["io.ebean.querybean.generator"])
  abstract class Assoc<R> : TQAssocBean<ExchangeSymbolDB,R,QExchangeSymbolDB> {

    var id: PLong<R>
      get() = _id()
      set(value) {
        idField = value
      }
    private var idField : PLong<R>? = null

    var version: PLong<R>
      get() = _version()
      set(value) {
        versionField = value
      }
    private var versionField : PLong<R>? = null

    var exchange: QExchangeDB.AssocOne<R>
      get() = _exchange()
      set(value) {
        exchangeField = value
      }
    private var exchangeField : QExchangeDB.AssocOne<R>? = null

    var symbol: QSymbolDB.AssocOne<R>
      get() = _symbol()
      set(value) {
        symbolField = value
      }
    private var symbolField : QSymbolDB.AssocOne<R>? = null

    var genericContainer: QGenericContainerDB.AssocOne<R>
      get() = _genericContainer()
      set(value) {
        genericContainerField = value
      }
    private var genericContainerField : QGenericContainerDB.AssocOne<R>? = null

    /**
     * Construct with name and root.
     */
    protected constructor(name: String, root: R) : super(name, root)

    /**
     * Construct with name, root and parent path.
     */
    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    /**
     * Return the id property, creating it on first use.
     */
    fun _id() : PLong<R> {
      if (idField == null) {
        this.idField = PLong("id", _root, _name)
      }
      return idField!!
    }

    /**
     * Return the version property, creating it on first use.
     */
    fun _version() : PLong<R> {
      if (versionField == null) {
        this.versionField = PLong("version", _root, _name)
      }
      return versionField!!
    }

    /**
     * Return the exchange association, creating it on first use.
     */
    fun _exchange() : QExchangeDB.AssocOne<R> {
      if (exchangeField == null) {
        this.exchangeField = QExchangeDB.AssocOne("exchange", _root, _name)
      }
      return exchangeField!!
    }

    /**
     * Return the symbol association, creating it on first use.
     */
    fun _symbol() : QSymbolDB.AssocOne<R> {
      if (symbolField == null) {
        this.symbolField = QSymbolDB.AssocOne("symbol", _root, _name)
      }
      return symbolField!!
    }

    /**
     * Return the genericContainer association, creating it on first use.
     */
    fun _genericContainer() : QGenericContainerDB.AssocOne<R> {
      if (genericContainerField == null) {
        this.genericContainerField = QGenericContainerDB.AssocOne("genericContainer", _root, _name)
      }
      return genericContainerField!!
    }
  }

  @AlreadyEnhancedMarker
  @TypeQueryBean("v1")
  @Generated(value = ["io.ebean.querybean.generator"])
  class AssocOne<R> : Assoc<R> {

    /**
     * Construct with name and root.
     */
    constructor(name: String, root: R) : super(name, root)

    /**
     * Construct with name, root and parent path.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
  }

  @AlreadyEnhancedMarker
  @TypeQueryBean("v1")
  @Generated(value = ["io.ebean.querybean.generator"])
  class AssocMany<R> : Assoc<R>, TQAssocMany<ExchangeSymbolDB,R,QExchangeSymbolDB>, EnhancedTransactional {

    companion object {

      private lateinit var profileLocation : ProfileLocation

      init {
        initProfileLocations()
      }

      /**
       * Initialise profile locations.
       */
      private fun initProfileLocations() {
        profileLocation = ProfileLocation.create()
      }
    }

    /**
     * Construct with name and root.
     */
    constructor(name: String, root: R) : super(name, root)

    /**
     * Construct with name, root and parent path.
     */
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    /**
     *  Add predicates to the 'many' side of the association.
     */
    fun filterMany(apply: Consumer<QExchangeSymbolDB>) : R {
      val filterMany = _newExpressionList()
      val exp = QExchangeSymbolDB(filterMany)
      exp.setProfileLocation(profileLocation)
      apply.accept(exp)
      return _filterMany(filterMany)
    }

    /**
     *  Add predicates to the 'many' side of the associated list (Java use).
     */
    fun filterMany(filter: ExpressionList<ExchangeSymbolDB>) : R {
      return _filterMany(filter)
    }

    /**
     * Add a raw filter expression 'many' side of the relationship.
     */
    fun filterManyRaw(rawExpressions: String, vararg params: Any) : R {
      return _filterManyRaw(rawExpressions, *params)
    }

    /**
     * Assert on the OneToMany to confirm the list is empty.
     */
    fun isEmpty() : R {
      return _isEmpty()
    }

    /**
     * Assert on the OneToMany to confirm the list is not empty.
     */
    fun isNotEmpty() : R {
      return _isNotEmpty()
    }
  }
}
