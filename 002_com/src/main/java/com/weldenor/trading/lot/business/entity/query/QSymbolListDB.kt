package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.SymbolListDB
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
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer

/**
 * Query bean for SymbolListDB.
 *
 * THIS IS A GENERATED OBJECT, DO NOT MODIFY THIS CLASS.
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QSymbolListDB : QueryBean<SymbolListDB, QSymbolListDB> {

    // Property objects are created on first access through the matching _xxx() method.
    private var idField : PLong<QSymbolListDB>? = null
    var id : PLong<QSymbolListDB>
        get() = _id()
        set(value) { idField = value }

    private var versionField : PLong<QSymbolListDB>? = null
    var version : PLong<QSymbolListDB>
        get() = _version()
        set(value) { versionField = value }

    private var captionField : PString<QSymbolListDB>? = null
    var caption : PString<QSymbolListDB>
        get() = _caption()
        set(value) { captionField = value }

    private var positionField : PInteger<QSymbolListDB>? = null
    var position : PInteger<QSymbolListDB>
        get() = _position()
        set(value) { positionField = value }

    private var symboleField : QSymbolListItemDB.AssocMany<QSymbolListDB>? = null
    var symbole : QSymbolListItemDB.AssocMany<QSymbolListDB>
        get() = _symbole()
        set(value) { symboleField = value }

    private var userField : QUserDB.AssocOne<QSymbolListDB>? = null
    var user : QUserDB.AssocOne<QSymbolListDB>
        get() = _user()
        set(value) { userField = value }

    /**
    * Construct with root type SymbolListDB.
    */
    constructor() : super(SymbolListDB::class.java)

    /**
    * Construct with an Ebean server.
    */
    constructor(database : Database) : super(SymbolListDB::class.java, database)

    /**
    * Construct with an alias.
    */
    private constructor(dummy: Boolean) : super(dummy) {
        id  = PLong("id", this)
        version  = PLong("version", this)
        caption  = PString("caption", this)
        position  = PInteger("position", this)
        symbole  = QSymbolListItemDB.AssocMany("symbole", this)
        user  = QUserDB.AssocOne("user", this)
    }

    /**
    * Construct for fetch group.
    */
    private constructor(query : Query<SymbolListDB>) : super(query)

    /**
    * Construct with additional filter predicates.
    */
    private constructor(expr: ExpressionList<SymbolListDB>) : super(expr)

    /**
    * Return a copy of this query bean.
    */
    override fun copy(): QSymbolListDB {
        return QSymbolListDB(query().copy())
    }

    fun _id(): PLong<QSymbolListDB> {
        if (idField == null) {
            idField  = PLong("id", this)
        }
        return idField!!
    }

    fun _version(): PLong<QSymbolListDB> {
        if (versionField == null) {
            versionField  = PLong("version", this)
        }
        return versionField!!
    }

    fun _caption(): PString<QSymbolListDB> {
        if (captionField == null) {
            captionField  = PString("caption", this)
        }
        return captionField!!
    }

    fun _position(): PInteger<QSymbolListDB> {
        if (positionField == null) {
            positionField  = PInteger("position", this)
        }
        return positionField!!
    }

    fun _symbole(): QSymbolListItemDB.AssocMany<QSymbolListDB> {
        if (symboleField == null) {
            symboleField  = QSymbolListItemDB.AssocMany("symbole", this)
        }
        return symboleField!!
    }

    fun _user(): QUserDB.AssocOne<QSymbolListDB> {
        if (userField == null) {
            userField  = QUserDB.AssocOne("user", this)
        }
        return userField!!
    }

    companion object  : EnhancedTransactional {
        /**
        * Shared 'Alias' instance used to provide
        * properties to <code>select()</code> and <code>fetch()</code>
        */
        val _alias = QSymbolListDB(true)

        private val _ebpq0 = ProfileLocation.create()

        fun forFetchGroup(): QSymbolListDB {
            return QSymbolListDB(FetchGroup.queryFor(SymbolListDB::class.java)).setProfileLocation(_ebpq0)
        }
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<SymbolListDB, R, QSymbolListDB> {

        private var idField : PLong<R>? = null
        var id : PLong<R>
            get() = _id()
            set(value) { idField = value }

        private var versionField : PLong<R>? = null
        var version : PLong<R>
            get() = _version()
            set(value) { versionField = value }

        private var captionField : PString<R>? = null
        var caption : PString<R>
            get() = _caption()
            set(value) { captionField = value }

        private var positionField : PInteger<R>? = null
        var position : PInteger<R>
            get() = _position()
            set(value) { positionField = value }

        private var symboleField : QSymbolListItemDB.AssocMany<R>? = null
        var symbole : QSymbolListItemDB.AssocMany<R>
            get() = _symbole()
            set(value) { symboleField = value }

        private var userField : QUserDB.AssocOne<R>? = null
        var user : QUserDB.AssocOne<R>
            get() = _user()
            set(value) { userField = value }

        protected constructor(name: String, root: R) : super(name, root)

        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        open fun _id(): PLong<R> {
            if (idField == null) {
                idField  = PLong("id", _root, _name)
            }
            return idField!!
        }

        open fun _version(): PLong<R> {
            if (versionField == null) {
                versionField  = PLong("version", _root, _name)
            }
            return versionField!!
        }

        open fun _caption(): PString<R> {
            if (captionField == null) {
                captionField  = PString("caption", _root, _name)
            }
            return captionField!!
        }

        open fun _position(): PInteger<R> {
            if (positionField == null) {
                positionField  = PInteger("position", _root, _name)
            }
            return positionField!!
        }

        open fun _symbole(): QSymbolListItemDB.AssocMany<R> {
            if (symboleField == null) {
                symboleField  = QSymbolListItemDB.AssocMany("symbole", _root, _name)
            }
            return symboleField!!
        }

        open fun _user(): QUserDB.AssocOne<R> {
            if (userField == null) {
                userField  = QUserDB.AssocOne("user", _root, _name)
            }
            return userField!!
        }

    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : QSymbolListDB.Assoc<R> {

        constructor(name: String, root: R) : super(name, root)

        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : QSymbolListDB.Assoc<R>, TQAssocMany<SymbolListDB, R, QSymbolListDB>, EnhancedTransactional {

        constructor(name: String, root: R) : super(name, root)

        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        companion object {
            private val _ebpq0 = ProfileLocation.create()
        }

        /**
        * Apply additional filter added to this path.
        */
        override fun filterMany(apply: Consumer<QSymbolListDB>) : R {
            val newExprList = this._newExpressionList()
            apply.accept(QSymbolListDB(newExprList).setProfileLocation(_ebpq0))
            return this._filterMany(newExprList)
        }

        /**
        * Apply additional filter added to this path.
        */
        override fun filterMany(filter: ExpressionList<SymbolListDB>) : R {
            return this._filterMany(filter)
        }

        /**
        * Apply additional raw filter added to this path.
        */
        override fun filterManyRaw(rawExpressions : String, vararg params : Any) : R {
            return this._filterManyRaw(rawExpressions, *params)
        }

        /**
        * Add a predicate that no rows are matched on this to-many path.
        */
        override fun isEmpty() : R {
            return this._isEmpty()
        }

        /**
        * Add a predicate that some rows are matched on this to-many path.
        */
        override fun isNotEmpty() : R {
            return this._isNotEmpty()
        }

    }

}
