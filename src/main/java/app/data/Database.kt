/*
 * Local SQLite store whose tables are created once from SCHEMA when the file is first made. Reads
 * go through query, queryOne and count, which turn a QueryBuilder's filters into a selection with
 * ? placeholders plus matching arguments. Each cursor row is copied into ContentValues by row().
 * Writes go through write(), which insert and upsert both call: it tries an update, then checks
 * for matching rows, and inserts only when neither found any. A null builder means no filters, so
 * it reads or deletes every row.
 */
package app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's local SQLite store; rows are ContentValues, queries are built with [QueryBuilder]. */
class Database(context: Context) : SQLiteOpenHelper(context, "Database.sqlite", null, 1) {

    /** The tables that logout clears. */
    val sessionTables = listOf(
        "Settings", "Users", "UsersMetadatas", "UsersMetadatasRelations", "UsersQuestions", "UsersQuestionsAnswers",
        "UsersQuestionsRelations", "Projects", "ProjectsSettings", "ChatbotSessions", "ChatbotSessionsSyncs",
        "ChatbotAnswers", "ChatbotAnswersSyncs", "ContactsRequests", "Contacts", "SessionsSyncs", "Sessions",
        "Pictures", "Likes", "LikesSyncs"
    )

    /**
     * Runs only when the database file is created. The tables have no keys or unique constraints,
     * so duplicate rows are kept out only by the checks in write().
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (sql in SCHEMA) db.execSQL(sql)
    }

    /**
     * Empty, so a change to SCHEMA reaches only databases created after it; existing files keep
     * their old tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Null columns select all columns, and without orderBy the row order is whatever SQLite
     * returns.
     */
    fun query(table: String, q: QueryBuilder?): List<ContentValues> {
        val query = q ?: QueryBuilder()
        val rows = ArrayList<ContentValues>()
        readableDatabase.query(
            table, query.columns, query.selection(), query.selectionArgs(), query.group, null, query.order
        ).use { cursor ->
            while (cursor.moveToNext()) rows.add(row(cursor))
        }
        return rows
    }

    /**
     * Reads every matching row and keeps the first; the query has no LIMIT.
     */
    fun queryOne(table: String, q: QueryBuilder?): ContentValues? = query(table, q).firstOrNull()

    /**
     * Only the filters are used; columns, grouping and order are ignored. An empty result yields
     * 0.
     */
    fun count(table: String, q: QueryBuilder?): Int {
        val query = q ?: QueryBuilder()
        readableDatabase.query(table, arrayOf("COUNT(*)"), query.selection(), query.selectionArgs(), null, null, null)
            .use { cursor -> return if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
    }

    /** Updates the rows matching the where() filters; inserts when there are none or nothing matched. */
    fun write(table: String, q: QueryBuilder?) {
        val query = q ?: QueryBuilder()
        val db = writableDatabase
        // With filters and put values, matching rows are updated first. For example, where(5,
        // "userId").put(1, "isSent") sets isSent on every row with userId 5 and returns if at
        // least one row changed.
        if (query.hasFilters() && query.values.size() > 0 &&
            db.update(table, query.values, query.selection(), query.selectionArgs()) > 0
        ) return
        // Nothing was updated. If rows still match the filters, as when only where() was called,
        // nothing is written, so a matching row is never duplicated.
        if (query.hasFilters() && count(table, query) > 0) return
        // Reached with no filters or no match. It inserts the put values plus the where()
        // equalities, so the example above inserts userId=5, isSent=1.
        db.insert(table, null, query.insertValues())
    }

    /**
     * Same as write(), so an insert with filters can update existing rows instead of adding one.
     */
    fun insert(table: String, q: QueryBuilder?) = write(table, q)

    fun upsert(table: String, q: QueryBuilder?) = write(table, q)

    /**
     * Without filters the selection is null, and SQLite deletes every row of the table.
     */
    fun delete(table: String, q: QueryBuilder?) {
        val query = q ?: QueryBuilder()
        writableDatabase.delete(table, query.selection(), query.selectionArgs())
    }

    /**
     * Empties each table but keeps its schema.
     */
    fun clear(tables: List<String>) {
        for (table in tables) delete(table, null)
    }

    private fun row(cursor: Cursor): ContentValues {
        val values = ContentValues()
        for (i in 0 until cursor.columnCount) {
            val name = cursor.getColumnName(i)
            when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> values.putNull(name)
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i).let {
                    // An integer that fits in Int is stored as Int and a larger one as Long. For
                    // example, 3 becomes Int and 5000000000 stays Long.
                    if (it in Int.MIN_VALUE..Int.MAX_VALUE) values.put(name, it.toInt()) else values.put(name, it)
                }
                Cursor.FIELD_TYPE_FLOAT -> values.put(name, cursor.getDouble(i))
                Cursor.FIELD_TYPE_BLOB -> values.put(name, cursor.getBlob(i))
                else -> values.put(name, cursor.getString(i))
            }
        }
        return values
    }

    /** Filters (column = value, or raw SQL), values to write, columns, order and grouping of one statement. */
    class QueryBuilder {
        /**
         * The values update() or insert writes, filled by put() and putAll().
         */
        val values = ContentValues()
        var columns: Array<String>? = null
        var order: String? = null
        var group: String? = null
        /**
         * Filters are joined with AND. Args hold one entry per "= ?" filter, in the same order,
         * because raw filters add none.
         */
        private val filters = ArrayList<String>()
        private val args = ArrayList<String>()
        /**
         * The where() equalities, including nulls, kept so insertValues() can add them to an
         * insert.
         */
        private val equals = ContentValues()

        /**
         * A null value becomes an IS NULL filter with no argument. A Boolean is sent as "1" or
         * "0", and any other value as its toString().
         */
        fun where(value: Any?, column: String): QueryBuilder {
            if (value == null) {
                filters.add("$column IS NULL")
            } else {
                filters.add("$column = ?")
                args.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
            }
            putValue(equals, value, column)
            return this
        }

        fun where(rawSql: String): QueryBuilder {
            // The parentheses keep an OR inside the raw SQL within its own AND term.
            filters.add("($rawSql)")
            return this
        }

        fun put(value: Any?, column: String): QueryBuilder {
            putValue(values, value, column)
            return this
        }

        fun putAll(other: ContentValues): QueryBuilder {
            values.putAll(other)
            return this
        }

        fun select(vararg columns: String): QueryBuilder {
            this.columns = arrayOf(*columns)
            return this
        }

        fun orderBy(column: String, ascending: Boolean): QueryBuilder {
            val term = column + if (ascending) " ASC" else " DESC"
            // Each call appends a term, so orderBy("a", true).orderBy("b", false) gives "a ASC, b
            // DESC".
            order = order?.let { "$it, $term" } ?: term
            return this
        }

        fun groupBy(column: String): QueryBuilder {
            // Terms accumulate as in orderBy; only query() passes the grouping to SQLite.
            group = group?.let { "$it, $column" } ?: column
            return this
        }

        fun hasFilters() = filters.isNotEmpty()

        /**
         * Null when there are no filters, so the statement has no WHERE clause.
         */
        fun selection(): String? = if (filters.isEmpty()) null else filters.joinToString(" AND ")

        fun selectionArgs(): Array<String>? = if (args.isEmpty()) null else args.toTypedArray()

        /** The values to insert: the put() values plus the where() equalities they do not set. */
        fun insertValues(): ContentValues = ContentValues(equals).also { it.putAll(values) }

        /**
         * Number types not listed, such as BigDecimal, are stored as Double; any other object is
         * stored as its toString().
         */
        private fun putValue(target: ContentValues, value: Any?, column: String) {
            when (value) {
                null -> target.putNull(column)
                is String -> target.put(column, value)
                is Int -> target.put(column, value)
                is Long -> target.put(column, value)
                is Double -> target.put(column, value)
                is Float -> target.put(column, value)
                is Boolean -> target.put(column, value)
                is Short -> target.put(column, value)
                is Byte -> target.put(column, value)
                is ByteArray -> target.put(column, value)
                is Number -> target.put(column, value.toDouble())
                else -> target.put(column, value.toString())
            }
        }
    }

    companion object {
        /**
         * onCreate runs these statements in order. Trackings is not in sessionTables, so clearing
         * those tables leaves it untouched.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE Settings (key INTEGER, value TEXT)",
            "CREATE TABLE Users (id INTEGER, identifier TEXT, roleId INTEGER, isConfirmed INTEGER, photoHash TEXT, " +
                "photoWidth INTEGER, photoHeight INTEGER, nameFirst TEXT, nameLast TEXT)",
            "CREATE TABLE UsersMetadatas (id INTEGER, name TEXT)",
            "CREATE TABLE UsersMetadatasRelations (userId INTEGER, metadataId INTEGER, value TEXT)",
            "CREATE TABLE UsersQuestions (identifier TEXT, isMandatory INTEGER, text TEXT, typeId INTEGER, sorting INTEGER)",
            "CREATE TABLE UsersQuestionsAnswers (identifier TEXT, identifierQuestion TEXT, text TEXT, sorting INTEGER)",
            "CREATE TABLE UsersQuestionsRelations (userId INTEGER, identifierQuestion TEXT, value TEXT)",
            "CREATE TABLE Projects (id INTEGER, identifier TEXT, name TEXT, location TEXT, startsOn REAL, endsOn REAL)",
            "CREATE TABLE ProjectsSettings (projectId INTEGER, settingId INTEGER, value TEXT)",
            "CREATE TABLE Trackings (identifier TEXT, createdOn REAL, action INTEGER, target TEXT, data TEXT)",
            "CREATE TABLE ChatbotSessions (identifier TEXT, identifierConversation TEXT, startedOn REAL, endedOn REAL)",
            "CREATE TABLE ChatbotSessionsSyncs (identifierSync TEXT, identifierSession TEXT)",
            "CREATE TABLE ChatbotAnswers (identifier TEXT, identifierSession TEXT, identifierMessage TEXT, " +
                "identifierAnswer TEXT, value TEXT)",
            "CREATE TABLE ChatbotAnswersSyncs (identifierSync TEXT, identifierAnswer TEXT)",
            "CREATE TABLE ContactsRequests (userId INTEGER, createdOn REAL, isSent INTEGER)",
            "CREATE TABLE Contacts (userId INTEGER)",
            "CREATE TABLE SessionsSyncs (identifierSync TEXT, identifier TEXT, createdOn REAL, isAgenda INTEGER)",
            "CREATE TABLE Sessions (identifier TEXT)",
            "CREATE TABLE Pictures (fileHash TEXT, size INTEGER, pixelWidth INTEGER, pixelHeight INTEGER, takenOn REAL)",
            "CREATE TABLE Likes (identifier TEXT, count INTEGER, createdOn REAL)",
            "CREATE TABLE LikesSyncs (identifierSync TEXT, identifier TEXT, isLiked INTEGER, createdOn REAL)"
        )
    }
}
