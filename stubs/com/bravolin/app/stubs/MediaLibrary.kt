// Stand-in for the phone's media store (authority "media"): each inserted entry is kept with
// its values, and its file, made when first opened, in a folder of its own.
package com.bravolin.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files

class MediaLibrary : ContentProvider() {
    val folder: File = Files.createTempDirectory("media").toFile()
    private var nextId = 1L
    val entries = LinkedHashMap<Long, ContentValues>()

    fun file(id: Long) = File(folder, id.toString())

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        entries[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val entry = entries[ContentUris.parseId(uri)] ?: return 0
        entry.putAll(values)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        file(id).delete()
        return if (entries.remove(id) != null) 1 else 0
    }

    /**
     * Every query gives null here, whereas the platform media store answers a query on a valid
     * media URI with a Cursor.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null

    override fun getType(uri: Uri): String? = null
}
