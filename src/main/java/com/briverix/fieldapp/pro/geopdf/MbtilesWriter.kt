/*
 * Writes an MBTiles SQLite file: open() recreates the file, creates the metadata and tiles tables
 * and prepares one insert statement. setMetadata writes the key/value rows in its own transaction,
 * while insertTile groups tiles into transactions of BATCH_SIZE. commit() ends any open batch, and
 * close() commits and releases the database. Calls made before open() or after close() find db
 * null and do nothing.
 */
package com.briverix.fieldapp.pro.geopdf

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import java.io.File

class MbtilesWriter(private val outputFile: File) {

    companion object {
        private const val TAG = "MbtilesWriter"
        /**
         * e.g. 600 tiles commit twice inside insertTile at 250 and 500, and the last 100 are
         * committed by commit() or close().
         */
        private const val BATCH_SIZE = 250
    }

    private var db: SQLiteDatabase? = null
    private var insertStatement: SQLiteStatement? = null
    /**
     * Tracks a batch transaction that spans several insertTile calls; commit() and close() rely on
     * it to end that transaction.
     */
    private var isTransactionActive = false
    private var pendingCount = 0

    private fun execPragma(db: SQLiteDatabase, pragmaQuery: String) {
        try {
            // A query runs only when its cursor is read.
            db.rawQuery(pragmaQuery, null)?.use { it.moveToFirst() }
        } catch (e: Exception) {
            Log.w(TAG, "Pragma warning for '$pragmaQuery': ${e.message}")
        }
    }

    fun open() {
        // Removing an old file keeps its tiles and metadata out of the new output, since the
        // CREATE statements below keep existing tables.
        if (outputFile.exists()) {
            outputFile.delete()
        }
        outputFile.parentFile?.mkdirs()

        db = SQLiteDatabase.openOrCreateDatabase(outputFile, null).apply {
            // Tune SQLite for bulk writes
            execPragma(this, "PRAGMA synchronous = OFF")
            execPragma(this, "PRAGMA journal_mode = MEMORY")
            execPragma(this, "PRAGMA cache_size = 10000")
            execPragma(this, "PRAGMA temp_store = MEMORY")

            // Create MBTiles tables
            execSQL(
                "CREATE TABLE IF NOT EXISTS metadata (name TEXT, value TEXT)"
            )
            execSQL(
                "CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)"
            )
            // The unique index makes INSERT OR REPLACE overwrite a tile already stored at the same
            // zoom, column and row instead of adding a second row.
            execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS tile_index ON tiles (zoom_level, tile_column, tile_row)"
            )

            // Insert replacement statement prepared once for high performance
            insertStatement = compileStatement(
                "INSERT OR REPLACE INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)"
            )
        }
    }

    fun setMetadata(name: String, description: String, format: String, boundsStr: String, minZoom: Int, maxZoom: Int) {
        // Returns silently when open() has not run.
        val database = db ?: return
        database.beginTransaction()
        try {
            val stmt = database.compileStatement("INSERT OR REPLACE INTO metadata (name, value) VALUES (?, ?)")
            stmt.use {
                val params = mapOf(
                    "name" to name,
                    "type" to "overlay",      // Strictly use "overlay" or "baselayer"
                    "version" to "1.2",       // Standard MBTiles iteration
                    "description" to description,
                    "format" to format,
                    "bounds" to boundsStr,
                    "minzoom" to minZoom.toString(),
                    "maxzoom" to maxZoom.toString()
                )
                for ((k, v) in params) {
                    stmt.bindString(1, k)
                    stmt.bindString(2, v)
                    stmt.executeInsert()
                    stmt.clearBindings()
                }
            }
            // Reached only if all eight inserts succeed; otherwise endTransaction rolls them all
            // back.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Stores binary tile data, committing the open transaction every BATCH_SIZE inserts.
     */
    fun insertTile(zoom: Int, col: Int, row: Int, data: ByteArray) {
        val database = db ?: return
        val statement = insertStatement ?: return

        // A new batch transaction starts lazily on the first insert after open() or after the
        // previous batch was committed.
        if (!isTransactionActive) {
            database.beginTransaction()
            isTransactionActive = true
            pendingCount = 0
        }

        statement.bindLong(1, zoom.toLong())
        statement.bindLong(2, col.toLong())
        statement.bindLong(3, row.toLong())
        statement.bindBlob(4, data)
        statement.executeInsert()
        statement.clearBindings()

        pendingCount++
        if (pendingCount >= BATCH_SIZE) {
            database.setTransactionSuccessful()
            database.endTransaction()
            isTransactionActive = false
            pendingCount = 0
        }
    }

    /**
     * Gracefully commits active transaction buffers before flush
     */
    fun commit() {
        db?.let {
            // Does nothing when no batch is open, so a second call is harmless.
            if (isTransactionActive) {
                it.setTransactionSuccessful()
                it.endTransaction()
                isTransactionActive = false
                pendingCount = 0
            }
        }
    }

    fun close() {
        try {
            // Pending tiles are committed before closing. Errors are logged, not thrown, and a
            // failed commit still lets the statement and database close. After close, db is null
            // and later inserts are ignored.
            try {
                commit()
            } catch (e: Exception) {
                Log.e(TAG, "Error committing MBTiles tiles: ${e.message}", e)
            }
            insertStatement?.close()
            insertStatement = null
            try {
                db?.rawQuery("PRAGMA optimize", null)?.use { it.moveToFirst() }
            } catch (_: Exception) {}
            db?.close()
            db = null
            Log.d(TAG, "MBTiles database successfully written and closed: ${outputFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Error closing MBTiles DB: ${e.message}", e)
        }
    }
}
