package com.galvilio.iptv.data

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.lang.reflect.Type

/** Disk cache of catalogue lists: one JSON file per key, its age taken from the file's write time. */
class Cache(context: Context) {
    private val dir = File(context.cacheDir, "catalog")
    private val gson = Gson()

    private fun file(key: String) = File(dir, "$key.json")

    /** Milliseconds since [key] was saved; Long.MAX_VALUE when it never was. */
    fun ageMs(key: String): Long {
        val f = file(key)
        return if (f.exists()) System.currentTimeMillis() - f.lastModified() else Long.MAX_VALUE
    }

    /** The saved value read back as [type]; null when missing or unreadable. */
    fun <T> load(key: String, type: Type): T? =
        runCatching { gson.fromJson<T>(file(key).readText(), type) }.getOrNull()

    fun save(key: String, value: Any) {
        runCatching { dir.mkdirs(); file(key).writeText(gson.toJson(value)) }
    }

    fun clear() {
        dir.deleteRecursively()
    }
}
