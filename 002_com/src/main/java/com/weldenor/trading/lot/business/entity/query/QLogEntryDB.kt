package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.LogEntryDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.service.SpiFetchGroupQuery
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

@TypeQueryBean("v1")
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
class QLogEntryDB : QueryBean<LogEntryDB, QLogEntryDB> {

  @JvmField
  var id: PLong<QLogEntryDB>? = null

  @JvmField
  var version: PLong<QLogEntryDB>? = null

  @JvmField
  var level: PString<QLogEntryDB>? = null

  @JvmField
  var timestamp: PScalarComparable<QLogEntryDB, Instant>? = null

  @JvmField
  var message: PString<QLogEntryDB>? = null

  @JvmField
  var user: QUserDB.AssocOne<QLogEntryDB>? = null

  @JvmField
  var stackTrace: PString<QLogEntryDB>? = null

  fun getId(): PLong<QLogEntryDB> {
    return _id()
  }

  fun setId(id: PLong<QLogEntryDB>) {
    this.id = id
  }

  fun getVersion(): PLong<QLogEntryDB> {
    return _version()
  }

  fun setVersion(version: PLong<QLogEntryDB>) {
    this.version = version
  }

  fun getLevel(): PString<QLogEntryDB> {
    return _level()
  }

  fun setLevel(level: PString<QLogEntryDB>) {
    this.level = level
  }

  fun getTimestamp(): PScalarComparable<QLogEntryDB, Instant> {
    return _timestamp()
  }

  fun setTimestamp(timestamp: PScalarComparable<QLogEntryDB, Instant>) {
    this.timestamp = timestamp
  }

  fun getMessage(): PString<QLogEntryDB> {
    return _message()
  }

  fun setMessage(message: PString<QLogEntryDB>) {
    this.message = message
  }

  fun getUser(): QUserDB.AssocOne<QLogEntryDB> {
    return _user()
  }

  fun setUser(user: QUserDB.AssocOne<QLogEntryDB>) {
    this.user = user
  }

  fun getStackTrace(): PString<QLogEntryDB> {
    return _stackTrace()
  }

  fun setStackTrace(stackTrace: PString<QLogEntryDB>) {
    this.stackTrace = stackTrace
  }


  /**
   * Construct with null (default) query root.
   */
  constructor() : super(LogEntryDB::class.java)

  /**
   * Construct with a given query root.
   */
  private constructor(query: Query<LogEntryDB>) : super(query)

  /**
   * Construct with a filter expression list.
   */
  private constructor(filterMany: ExpressionList<LogEntryDB>) : super(filterMany)

  /**
   * Create a query bean with a specific Database instance.
   */
  constructor(database: Database) : super(LogEntryDB::class.java, database)




  override fun copy(): QLogEntryDB {
    return QLogEntryDB(query().copy())
  }

  fun _id(): PLong<QLogEntryDB> {
    if (id == null) {
      id = PLong("id", this)
    }
    return id!!
  }

  fun _version(): PLong<QLogEntryDB> {
    if (version == null) {
      version = PLong("version", this)
    }
    return version!!
  }

  fun _level(): PString<QLogEntryDB> {
    if (level == null) {
      level = PString("level", this)
    }
    return level!!
  }

  fun _timestamp(): PScalarComparable<QLogEntryDB, Instant> {
    if (timestamp == null) {
      timestamp = PScalarComparable("timestamp", this)
    }
    return timestamp!!
  }

  fun _message(): PString<QLogEntryDB> {
    if (message == null) {
      message = PString("message", this)
    }
    return message!!
  }

  fun _user(): QUserDB.AssocOne<QLogEntryDB> {
    if (user == null) {
      user = QUserDB.AssocOne("user", this)
    }
    return user!!
  }

  fun _stackTrace(): PString<QLogEntryDB> {
    if (stackTrace == null) {
      stackTrace = PString("stackTrace", this)
    }
    return stackTrace!!
  }


  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  abstract class Assoc<R>: TQAssocBean<LogEntryDB, R, QLogEntryDB> {
    
    @JvmField
    var id: PLong<R>? = null
    
    @JvmField
    var version: PLong<R>? = null
    
    @JvmField
    var level: PString<R>? = null
    
    @JvmField
    var timestamp: PScalarComparable<R, Instant>? = null
    
    @JvmField
    var message: PString<R>? = null
    
    @JvmField
    var user: QUserDB.AssocOne<R>? = null
    
    @JvmField
    var stackTrace: PString<R>? = null

    fun getId(): PLong<R> {
      return _id()
    }

    fun setId(id: PLong<R>) {
      this.id = id
    }

    fun getVersion(): PLong<R> {
      return _version()
    }

    fun setVersion(version: PLong<R>) {
      this.version = version
    }

    fun getLevel(): PString<R> {
      return _level()
    }

    fun setLevel(level: PString<R>) {
      this.level = level
    }

    fun getTimestamp(): PScalarComparable<R, Instant> {
      return _timestamp()
    }

    fun setTimestamp(timestamp: PScalarComparable<R, Instant>) {
      this.timestamp = timestamp
    }

    fun getMessage(): PString<R> {
      return _message()
    }

    fun setMessage(message: PString<R>) {
      this.message = message
    }

    fun getUser(): QUserDB.AssocOne<R> {
      return _user()
    }

    fun setUser(user: QUserDB.AssocOne<R>) {
      this.user = user
    }

    fun getStackTrace(): PString<R> {
      return _stackTrace()
    }

    fun setStackTrace(stackTrace: PString<R>) {
      this.stackTrace = stackTrace
    }
    
    protected constructor(name: String, root: R) : super(name, root)
    
    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    
    fun _id(): PLong<R> {
      if (id == null) {
        id = PLong("id", _root, _name)
      }
      return id!!
    }
    
    fun _version(): PLong<R> {
      if (version == null) {
        version = PLong("version", _root, _name)
      }
      return version!!
    }
    
    fun _level(): PString<R> {
      if (level == null) {
        level = PString("level", _root, _name)
      }
      return level!!
    }
    
    fun _timestamp(): PScalarComparable<R, Instant> {
      if (timestamp == null) {
        timestamp = PScalarComparable("timestamp", _root, _name)
      }
      return timestamp!!
    }
    
    fun _message(): PString<R> {
      if (message == null) {
        message = PString("message", _root, _name)
      }
      return message!!
    }
    
    fun _user(): QUserDB.AssocOne<R> {
      if (user == null) {
        user = QUserDB.AssocOne("user", _root, _name)
      }
      return user!!
    }
    
    fun _stackTrace(): PString<R> {
      if (stackTrace == null) {
        stackTrace = PString("stackTrace", _root, _name)
      }
      return stackTrace!!
    }

  }

  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  class AssocOne<R>: Assoc<R> {
  
    constructor(name: String, root: R)
      : super(name, root)
  
    constructor(name: String, root: R, prefix: String)
      : super(name, root, prefix)
  
  }


  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  class AssocMany<R>: Assoc<R>, TQAssocMany<LogEntryDB, R, QLogEntryDB>, EnhancedTransactional {
  
    constructor(name: String, root: R)
      : super(name, root)
  
    constructor(name: String, root: R, prefix: String)
      : super(name, root, prefix)


    //================================================================
    // Fluid (fetch join) - fluid support
    //================================================================
    override fun filterMany(apply: Consumer<QLogEntryDB>): R {
      val list = _newExpressionList()
      apply.accept(QLogEntryDB(list).setProfileLocation(_ebpq0))
      return super._filterMany(list)
    }


    //================================================================
    // Explicit filter (none fetch join ExpressionList) - fluid support
    //================================================================
    override fun filterMany(filter: ExpressionList<LogEntryDB>): R {
      return super._filterMany(filter)
    }


    //================================================================
    // Raw filter on many expressions
    //================================================================

    override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
      return super._filterManyRaw(rawExpressions, *params)
    }

  
    //================================================================
    // Special Methods - all the left over stuff from TQProperty
    //================================================================

    override fun isEmpty(): R {
      return super._isEmpty()
    }

    override fun isNotEmpty(): R {
      return super._isNotEmpty()
    }

    companion object {
      private val _ebpq0 = ProfileLocation.create()
    }

  }

  companion object: EnhancedTransactional {
    private val _ebpq0 = ProfileLocation.create()

    val _alias: QLogEntryDB = QLogEntryDB(true)

    /**
     * Create a query for using FetchGroups
     */
    fun forFetchGroup(): QLogEntryDB {
      return QLogEntryDB(FetchGroup.queryFor<LogEntryDB>(LogEntryDB::class.java) as SpiFetchGroupQuery<LogEntryDB>).setProfileLocation(_ebpq0)
    }


  }


  /**
   * Alias instance with all properties initialised.
   */
  private constructor(alias: Boolean) : super(alias) {
    id = PLong("id", this)
    version = PLong("version", this)
    level = PString("level", this)
    timestamp = PScalarComparable("timestamp", this)
    message = PString("message", this)
    user = QUserDB.AssocOne("user", this)
    stackTrace = PString("stackTrace", this)
  }


}
