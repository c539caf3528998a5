package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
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
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer
import kotlin.uuid.Uuid

/**
 * Query Bean class.
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QExecutionAssociationDB : QueryBean<ExecutionAssociationDB, QExecutionAssociationDB> {

  companion object : EnhancedTransactional {
    private val profileLocation: ProfileLocation = ProfileLocation.create()

    val _alias = QExecutionAssociationDB(true)

    fun forFetchGroup(): QExecutionAssociationDB {
      return QExecutionAssociationDB(FetchGroup.queryFor(ExecutionAssociationDB::class.java) as Query<ExecutionAssociationDB>).setProfileLocation(profileLocation)
    }

  }

  private var uuidValue : PScalarComparable<QExecutionAssociationDB, Uuid>? = null
  var uuid : PScalarComparable<QExecutionAssociationDB, Uuid>
    get() = _uuid()
    set(value) {
      uuidValue = value
    }

  private var versionValue : PLong<QExecutionAssociationDB>? = null
  var version : PLong<QExecutionAssociationDB>
    get() = _version()
    set(value) {
      versionValue = value
    }

  private var executionValue : QExecutionDB.AssocOne<QExecutionAssociationDB>? = null
  var execution : QExecutionDB.AssocOne<QExecutionAssociationDB>
    get() = _execution()
    set(value) {
      executionValue = value
    }

  private var ibTwsExecutionValue : QIbTwsExecutionDB.AssocOne<QExecutionAssociationDB>? = null
  var ibTwsExecution : QIbTwsExecutionDB.AssocOne<QExecutionAssociationDB>
    get() = _ibTwsExecution()
    set(value) {
      ibTwsExecutionValue = value
    }

  private var ibFlexExecutionValue : QIbFlexExecutionDB.AssocOne<QExecutionAssociationDB>? = null
  var ibFlexExecution : QIbFlexExecutionDB.AssocOne<QExecutionAssociationDB>
    get() = _ibFlexExecution()
    set(value) {
      ibFlexExecutionValue = value
    }

  private var quantityValue : PScalarComparable<QExecutionAssociationDB, XBigNum>? = null
  var quantity : PScalarComparable<QExecutionAssociationDB, XBigNum>
    get() = _quantity()
    set(value) {
      quantityValue = value
    }

  constructor() : super(ExecutionAssociationDB::class.java)
  constructor(database: Database) : super(ExecutionAssociationDB::class.java, database)

  private constructor(fetchGroupQuery: Query<ExecutionAssociationDB>) : super(fetchGroupQuery)
  private constructor(filter: ExpressionList<ExecutionAssociationDB>) : super(filter)
  private constructor(alias: Boolean) : super(alias) {
    uuidValue = PScalarComparable("uuid", this)
    versionValue = PLong("version", this)
    executionValue = QExecutionDB.AssocOne("execution", this)
    ibTwsExecutionValue = QIbTwsExecutionDB.AssocOne("ibTwsExecution", this)
    ibFlexExecutionValue = QIbFlexExecutionDB.AssocOne("ibFlexExecution", this)
    quantityValue = PScalarComparable("quantity", this)
  }

  override fun copy(): QExecutionAssociationDB {
    return QExecutionAssociationDB(super.query().copy())
  }

  // Properties are created on first access when not set up by the alias constructor.
  fun _uuid() = uuidValue ?: PScalarComparable<QExecutionAssociationDB, Uuid>("uuid", this).also{uuidValue = it}
  fun _version() = versionValue ?: PLong<QExecutionAssociationDB>("version", this).also{versionValue = it}
  fun _execution() = executionValue ?: QExecutionDB.AssocOne<QExecutionAssociationDB>("execution", this).also{executionValue = it}
  fun _ibTwsExecution() = ibTwsExecutionValue ?: QIbTwsExecutionDB.AssocOne<QExecutionAssociationDB>("ibTwsExecution", this).also{ibTwsExecutionValue = it}
  fun _ibFlexExecution() = ibFlexExecutionValue ?: QIbFlexExecutionDB.AssocOne<QExecutionAssociationDB>("ibFlexExecution", this).also{ibFlexExecutionValue = it}
  fun _quantity() = quantityValue ?: PScalarComparable<QExecutionAssociationDB, XBigNum>("quantity", this).also{quantityValue = it}

  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  abstract class Assoc<R> : TQAssocBean<ExecutionAssociationDB, R, QExecutionAssociationDB> {

    private var uuidValue : PScalarComparable<R, Uuid>? = null
    var uuid : PScalarComparable<R, Uuid>
      get() = _uuid()
      set(value) {
        uuidValue = value
      }

    private var versionValue : PLong<R>? = null
    var version : PLong<R>
      get() = _version()
      set(value) {
        versionValue = value
      }

    private var executionValue : QExecutionDB.AssocOne<R>? = null
    var execution : QExecutionDB.AssocOne<R>
      get() = _execution()
      set(value) {
        executionValue = value
      }

    private var ibTwsExecutionValue : QIbTwsExecutionDB.AssocOne<R>? = null
    var ibTwsExecution : QIbTwsExecutionDB.AssocOne<R>
      get() = _ibTwsExecution()
      set(value) {
        ibTwsExecutionValue = value
      }

    private var ibFlexExecutionValue : QIbFlexExecutionDB.AssocOne<R>? = null
    var ibFlexExecution : QIbFlexExecutionDB.AssocOne<R>
      get() = _ibFlexExecution()
      set(value) {
        ibFlexExecutionValue = value
      }

    private var quantityValue : PScalarComparable<R, XBigNum>? = null
    var quantity : PScalarComparable<R, XBigNum>
      get() = _quantity()
      set(value) {
        quantityValue = value
      }

    protected constructor(name: String, root: R) : super(name, root)
    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    fun _uuid() = uuidValue ?: PScalarComparable<R, Uuid>("uuid", _root, _name).also{uuidValue = it}
    fun _version() = versionValue ?: PLong<R>("version", _root, _name).also{versionValue = it}
    fun _execution() = executionValue ?: QExecutionDB.AssocOne<R>("execution", _root, _name).also{executionValue = it}
    fun _ibTwsExecution() = ibTwsExecutionValue ?: QIbTwsExecutionDB.AssocOne<R>("ibTwsExecution", _root, _name).also{ibTwsExecutionValue = it}
    fun _ibFlexExecution() = ibFlexExecutionValue ?: QIbFlexExecutionDB.AssocOne<R>("ibFlexExecution", _root, _name).also{ibFlexExecutionValue = it}
    fun _quantity() = quantityValue ?: PScalarComparable<R, XBigNum>("quantity", _root, _name).also{quantityValue = it}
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
  class AssocMany<R>: Assoc<R>, TQAssocMany<ExecutionAssociationDB, R, QExecutionAssociationDB>, EnhancedTransactional {
    companion object {
        private val profileLocation: ProfileLocation = ProfileLocation.create()
    }

    constructor(name: String, root: R) : super(name, root)
    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    override fun filterMany(apply: Consumer<QExecutionAssociationDB>): R {
      val list = _newExpressionList<ExecutionAssociationDB>()
      apply.accept(QExecutionAssociationDB(list).setProfileLocation(profileLocation))
      return _filterMany(list)
    }

    override fun filterMany(filter: ExpressionList<ExecutionAssociationDB>): R {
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
}
