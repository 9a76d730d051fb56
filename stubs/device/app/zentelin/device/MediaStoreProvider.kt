// Stand-in for the device's media provider (MediaStore, authority "media"), which Robolectric doesn't have: its
// Downloads collection (content://media/<volume>/downloads and its rows) kept in SQLite, each row's bytes in a folder
// of the provider's own. The example host and the tests register it, as the device would have it.
package app.zentelin.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns as C
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null)
    private lateinit var folder: File

    override fun onCreate(): Boolean {
        folder = context!!.getDir("media-downloads", 0)
        db.execSQL(
            "CREATE TABLE $TABLE (${C._ID} INTEGER PRIMARY KEY, ${C.DISPLAY_NAME} TEXT, ${C.MIME_TYPE} TEXT, " +
                "${C.RELATIVE_PATH} TEXT, ${C.IS_PENDING} INTEGER DEFAULT 0, ${C.OWNER_PACKAGE_NAME} TEXT, " +
                "${C.SIZE} INTEGER DEFAULT 0, ${C.DATE_MODIFIED} INTEGER)",
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(uri.pathSegments.size == 2 && uri.pathSegments[1] == "downloads") { "Unknown URL $uri" }
        val row = ContentValues(values ?: ContentValues())
        val path = row.getAsString(C.RELATIVE_PATH) ?: "Download/"
        val name = row.getAsString(C.DISPLAY_NAME) ?: "download"
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var unique = name
        var copy = 0
        while (DatabaseUtils.queryNumEntries(db, TABLE, "${C.DISPLAY_NAME} = ? AND ${C.RELATIVE_PATH} = ?", arrayOf(unique, path)) > 0) {
            unique = name.substring(0, dot) + " (${++copy})" + name.substring(dot)
        }
        row.put(C.DISPLAY_NAME, unique)
        row.put(C.RELATIVE_PATH, path)
        // Robolectric's resolver calls insert straight on the provider, with no caller set (callingPackage is null):
        // the caller is then this app.
        row.put(C.OWNER_PACKAGE_NAME, callingPackage ?: context!!.packageName)
        row.put(C.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLE, null, row))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri.pathSegments.size != 3 || DatabaseUtils.queryNumEntries(db, TABLE, where(uri, null)) == 0L) {
            throw FileNotFoundException("No item at $uri")
        }
        return ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val where = where(uri, selection)
        folder.listFiles()?.forEach { file ->
            db.execSQL(
                "UPDATE $TABLE SET ${C.SIZE} = ?, ${C.DATE_MODIFIED} = ? WHERE ${C._ID} = ?",
                arrayOf(file.length(), file.lastModified() / 1000, file.name),
            )
        }
        return db.query(TABLE, projection, where, args, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf(C.MIME_TYPE), null, null, null).use { if (uri.pathSegments.size == 3 && it.moveToFirst()) it.getString(0) else null }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(TABLE, values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val where = where(uri, selection)
        db.query(TABLE, arrayOf(C._ID), where, args, null, null, null).use { rows ->
            while (rows.moveToNext()) File(folder, rows.getString(0)).delete()
        }
        return db.delete(TABLE, where, args)
    }

    // The rows a URI names: the whole collection, or one row by its _ID; then the caller's selection.
    private fun where(uri: Uri, selection: String?): String? {
        val segments = uri.pathSegments
        require(segments.size in 2..3 && segments[1] == "downloads") { "Unknown URL $uri" }
        val row = if (segments.size == 3) "${C._ID} = ${ContentUris.parseId(uri)}" else null
        return listOfNotNull(row, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
    }

    private companion object {
        const val TABLE = "downloads"
    }
}
