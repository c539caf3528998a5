package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.WorkspaceDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QWorkspaceDB : QueryBean<WorkspaceDB, QWorkspaceDB> {

  companion object : EnhancedTransactional {
    private val profileLocation = ProfileLocation.create()

    // Shared alias instance providing the properties for select and fetch clauses
    val _alias = QWorkspaceDB(true)

    fun forFetchGroup(): QWorkspaceDB {
      val q = FetchGroup.queryFor(WorkspaceDB::class.java)
      return QWorkspaceDB(q).setProfileLocation(profileLocation)
    }
  }

  @JvmField
  var id: PLong<QWorkspaceDB>? = null
  @JvmField
  var version: PLong<QWorkspaceDB>? = null
  @JvmField
  var caption: PString<QWorkspaceDB>? = null
  @JvmField
  var content: PString<QWorkspaceDB>? = null
  @JvmField
  var user: QUserDB.AssocOne<QWorkspaceDB>? = null

  fun getId(): PLong<QWorkspaceDB> {
    return _id()
  }

  fun setId(id: PLong<QWorkspaceDB>) {
    this.id = id
  }

  fun getVersion(): PLong<QWorkspaceDB> {
    return _version()
  }

  fun setVersion(version: PLong<QWorkspaceDB>) {
    this.version = version
  }

  fun getCaption(): PString<QWorkspaceDB> {
    return _caption()
  }

  fun setCaption(caption: PString<QWorkspaceDB>) {
    this.caption = caption
  }

  fun getContent(): PString<QWorkspaceDB> {
    return _content()
  }

  fun setContent(content: PString<QWorkspaceDB>) {
    this.content = content
  }

  fun getUser(): QUserDB.AssocOne<QWorkspaceDB> {
    return _user()
  }

  fun setUser(user: QUserDB.AssocOne<QWorkspaceDB>) {
    this.user = user
  }

  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  abstract class Assoc<R> : TQAssocBean<WorkspaceDB, R, QWorkspaceDB> {

    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    @JvmField
    var id: PLong<R>? = null
    @JvmField
    var version: PLong<R>? = null
    @JvmField
    var caption: PString<R>? = null
    @JvmField
    var content: PString<R>? = null
    @JvmField
    var user: QUserDB.AssocOne<R>? = null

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

    fun getCaption(): PString<R> {
      return _caption()
    }

    fun setCaption(caption: PString<R>) {
      this.caption = caption
    }

    fun getContent(): PString<R> {
      return _content()
    }

    fun setContent(content: PString<R>) {
      this.content = content
    }

    fun getUser(): QUserDB.AssocOne<R> {
      return _user()
    }

    fun setUser(user: QUserDB.AssocOne<R>) {
      this.user = user
    }

    fun _id(): PLong<R> {
      return id?:PLong<R>("id", _root, _name).also { id = it }
    }
    fun _version(): PLong<R> {
      return version?:PLong<R>("version", _root, _name).also { version = it }
    }
    fun _caption(): PString<R> {
      return caption?:PString<R>("caption", _root, _name).also { caption = it }
    }
    fun _content(): PString<R> {
      return content?:PString<R>("content", _root, _name).also { content = it }
    }
    fun _user(): QUserDB.AssocOne<R> {
      return user?:QUserDB.AssocOne<R>("user", _root, _name).also { user = it }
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
  class AssocMany<R> : Assoc<R>, TQAssocMany<WorkspaceDB, R, QWorkspaceDB>, EnhancedTransactional {
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    private companion object {
      private val profileLocation = ProfileLocation.create()
    }

    override fun filterMany(apply: Consumer<QWorkspaceDB>): R {
      val expressionList = _newExpressionList()
      apply.accept(QWorkspaceDB(expressionList).setProfileLocation(profileLocation))
      return _filterMany(expressionList)
    }

    override fun filterMany(filter: ExpressionList<WorkspaceDB>): R {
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

  constructor() : super(WorkspaceDB::class.java)

  constructor(database: Database) : super(WorkspaceDB::class.java, database)

  private constructor(aliasMode: Boolean) : super(aliasMode) {
    id = PLong<QWorkspaceDB>("id", this)
    version = PLong<QWorkspaceDB>("version", this)
    caption = PString<QWorkspaceDB>("caption", this)
    content = PString<QWorkspaceDB>("content", this)
    user = QUserDB.AssocOne<QWorkspaceDB>("user", this)
  }

  private constructor(fetchGroupQuery: Query<WorkspaceDB>) : super(fetchGroupQuery)

  private constructor(filter: ExpressionList<WorkspaceDB>) : super(filter)

  override fun copy(): QWorkspaceDB {
    return QWorkspaceDB(query().copy())
  }

  fun _id(): PLong<QWorkspaceDB> {
    return id?:PLong<QWorkspaceDB>("id", this).also { id = it }
  }

  fun _version(): PLong<QWorkspaceDB> {
    return version?:PLong<QWorkspaceDB>("version", this).also { version = it }
  }

  fun _caption(): PString<QWorkspaceDB> {
    return caption?:PString<QWorkspaceDB>("caption", this).also { caption = it }
  }

  fun _content(): PString<QWorkspaceDB> {
    return content?:PString<QWorkspaceDB>("content", this).also { content = it }
  }

  fun _user(): QUserDB.AssocOne<QWorkspaceDB> {
    return user?:QUserDB.AssocOne<QWorkspaceDB>("user", this).also { user = it }
  }

}
