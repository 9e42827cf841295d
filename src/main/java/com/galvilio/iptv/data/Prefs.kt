/*
 * Wraps one private SharedPreferences file, iptv_prefs, which holds the account, favourites,
 * kids-mode PIN, player options, recordings, resume entries, watch stats, hidden categories and
 * crash text. Each getter reads its key with a fallback default. Every setter writes with apply(),
 * which is asynchronous; only saveCrash uses commit() and reports whether it succeeded. Favourite
 * objects, recordings and resume entries are kept as raw JSON strings, while watch stats are
 * converted to and from JSON here.
 */
package com.galvilio.iptv.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

class Prefs(context: Context) {
    /**
     * Every accessor shares this instance, so keys must stay distinct; the watch_ and hidden_ keys
     * are built from the caller's kind string.
     */
    private val sp: SharedPreferences = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    fun saveAccount(a: Account) {
        sp.edit()
            .putString("name", a.playlistName)
            .putString("server", a.server)
            .putString("user", a.username)
            .putString("pass", a.password)
            .apply()
    }

    fun getAccount(): Account? {
        // Returns null unless server, user and pass are all stored; a missing name falls back to
        // the default label instead.
        val server = sp.getString("server", null) ?: return null
        val user = sp.getString("user", null) ?: return null
        val pass = sp.getString("pass", null) ?: return null
        val name = sp.getString("name", "Ma playlist") ?: "Ma playlist"
        return Account(name, server, user, pass)
    }

    /**
     * The stored set is copied before it is returned, because the set given by getStringSet must
     * not be modified; the setter replaces the whole set.
     */
    var favoriteSeries: Set<String>
        get() = sp.getStringSet("fav_series", emptySet())?.toMutableSet() ?: mutableSetOf()
        set(value) { sp.edit().putStringSet("fav_series", value).apply() }

    var favoriteMovies: Set<String>
        get() = sp.getStringSet("fav_movies", emptySet())?.toMutableSet() ?: mutableSetOf()
        set(value) { sp.edit().putStringSet("fav_movies", value).apply() }

    // Favoris persistés localement (JSON).
    var favChannelsJson: String?
        get() = sp.getString("fav_channels_json", null)
        set(json) { sp.edit().putString("fav_channels_json", json).apply() }
    var favMoviesJson: String?
        get() = sp.getString("fav_movies_obj", null)
        set(json) { sp.edit().putString("fav_movies_obj", json).apply() }
    var favSeriesJson: String?
        get() = sp.getString("fav_series_obj", null)
        set(json) { sp.edit().putString("fav_series_obj", json).apply() }

    var kidsMode: Boolean
        get() = sp.getBoolean("kids_mode", false)
        set(value) { sp.edit().putBoolean("kids_mode", value).apply() }

    // PIN parental (hashé SHA-256). null = pas de PIN défini.
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    /**
     * True only when a non-blank value is stored; the setter removes the key for blank input, so
     * this matches the no-PIN case of checkKidsPin.
     */
    fun hasKidsPin(): Boolean = !sp.getString("kids_pin", null).isNullOrBlank()
    /**
     * Reading returns the stored hex digest, not the typed PIN; null or blank clears it, and any
     * other value is hashed to 64 lowercase hex characters.
     */
    var kidsPin: String?
        get() = sp.getString("kids_pin", null)
        set(pin) {
            val e = sp.edit()
            if (pin.isNullOrBlank()) e.remove("kids_pin") else e.putString("kids_pin", sha256(pin))
            e.apply()
        }
    // true si pas de PIN défini, ou si le PIN saisi est correct.
    fun checkKidsPin(input: String): Boolean {
        // With no key stored, any input passes.
        val stored = sp.getString("kids_pin", null) ?: return true
        return stored == sha256(input) || stored == input // compat: ancien PIN en clair
    }
    var introOff: Boolean
        get() = sp.getBoolean("intro_off", false)
        set(value) { sp.edit().putBoolean("intro_off", value).apply() }
    // Section d'accueil au lancement (défaut : home)
    var startSection: String
        get() = sp.getString("start_section", "home") ?: "home"
        set(value) { sp.edit().putString("start_section", value).apply() }
    // Apparence lecteur
    val subScale: Float
        get() = sp.getFloat("sub_scale", 1.0f)
    val resizeMode: Int
        get() = sp.getInt("resize_mode", 0)
    /**
     * Both options are written in one edit, so they are saved together.
     */
    fun setPlayerOpts(scale: Float, mode: Int) {
        sp.edit().putFloat("sub_scale", scale).putInt("resize_mode", mode).apply()
    }
    // Enregistrements de programmes (JSON)
    var recordingsJson: String?
        get() = sp.getString("recordings_json", null)
        set(json) { sp.edit().putString("recordings_json", json).apply() }

    // Reprendre la lecture (JSON)
    var resumeJson: String?
        get() = sp.getString("resume_json", null)
        set(json) { sp.edit().putString("resume_json", json).apply() }
    // Stats de visionnage par kind (JSON {clé → entier})
    fun getWatchStats(kind: String): Map<String, Int> {
        // A missing key gives an empty map, malformed JSON is caught and also gives an empty map,
        // and non-numeric values become 0 through optInt.
        return try {
            val j = sp.getString("watch_$kind", null) ?: return emptyMap()
            val o = JSONObject(j)
            buildMap { for (k in o.keys()) put(k, o.optInt(k)) }
        } catch (e: Exception) { emptyMap() }
    }
    fun setWatchStats(kind: String, m: Map<String, Int>) {
        // Any serialisation error is swallowed, so the previous stats stay in place.
        try { sp.edit().putString("watch_$kind", JSONObject(m).toString()).apply() } catch (e: Exception) {}
    }
    // Catégories masquées par kind
    fun getHiddenCats(kind: String): Set<String> =
        sp.getStringSet("hidden_$kind", emptySet())?.toSet() ?: emptySet()
    fun setHiddenCats(kind: String, ids: Set<String>) {
        sp.edit().putStringSet("hidden_$kind", ids).apply()
    }

    // Dernier versionCode vu.
    var lastVersion: Int
        get() = sp.getInt("last_version_code", 0)
        set(value) { sp.edit().putInt("last_version_code", value).apply() }

    // Dernier crash — écrit de façon synchrone (commit).
    fun saveCrash(s: String): Boolean = sp.edit().putString("last_crash", s).commit()
    /**
     * Returns null until saveCrash succeeds, and again after clearCrash.
     */
    fun getCrash(): String? = sp.getString("last_crash", null)
    fun clearCrash() = sp.edit().remove("last_crash").apply()

    /**
     * Removes every key in iptv_prefs, including the account, PIN, favourites and crash text.
     */
    fun clear() = sp.edit().clear().apply()
}
