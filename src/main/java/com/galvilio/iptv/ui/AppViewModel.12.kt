package com.galvilio.iptv.ui

import com.google.gson.reflect.TypeToken
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.UserInfo
import com.galvilio.iptv.data.VodStream
import java.lang.reflect.Type

// TTL du cache disque pour les films/séries/catégories/listes Home (24 h).
private const val CACHE_TTL = 24L * 60 * 60 * 1000

// Types Gson réutilisés pour (dé)sérialiser les caches.
internal val VOD_T: Type = object : TypeToken<List<VodStream>>() {}.type
internal val SERIES_T: Type = object : TypeToken<List<SeriesStream>>() {}.type
internal val CAT_T: Type = object : TypeToken<List<Category>>() {}.type

internal val HOMEROWS_T: Type = object : TypeToken<List<HomeRow>>() {}.type

/**
 * True only when status equals "Active" ignoring case; a null status gives false.
 */
internal val UserInfo.auth get() = status?.equals("Active", true) == true

// Détection des catégories « Adultes » dans les noms de catégories.
internal fun isAdultName(name: String?): Boolean {
    // A null name counts as empty, so no keyword matches and the result is false.
    val n = (name ?: "").uppercase()
    return n.contains("ADULT") || n.contains("XXX") || n.contains("PORN") ||
        n.contains("+18") || n.contains("18+") || n.contains("EROTI") ||
        n.contains("SEXE") || n.contains("SEX)") || n.contains("NUDE")
}

// Détection des catégories « Enfants ».
internal fun isKidsName(name: String?): Boolean {
    val n = (name ?: "").uppercase()
    // Plain substring matching: "ANIM" also matches any longer word that contains it.
    return n.contains("ENFANT") || n.contains("KIDS") || n.contains("DESSIN") ||
        n.contains("CARTOON") || n.contains("ANIM") || n.contains("DISNEY") ||
        n.contains("JUNIOR") || n.contains("JEUNESSE") || n.contains("BABY") ||
        n.contains("GULLI") || n.contains("NICKELODEON") || n.contains("BOOMERANG") ||
        n.contains("PITCHOUN") || n.contains("MANGA")
}

// Détection d'une plateforme dans une catégorie/nom. `keys` sont en
// MAJUSCULES ("MAX" exige le mot entier, les autres clés matchent en
// sous-chaîne, ex. "NETFLIX").
internal fun matchPlatform(name: String?, keys: List<String>): Boolean {
    val n = (name ?: "").uppercase()
    // Words split on anything but A-Z, 0-9 and '+', so "HBO MAX" yields HBO and MAX.
    val words = n.split(Regex("[^A-Z0-9+]+"))
    return keys.any { k ->
        if (k == "MAX") "MAX" in words else n.contains(k)
    }
}

// Plateformes streaming populaires et catégories « tendances » / « top ».
internal fun isPlatformTopName(name: String?): Boolean {
    val n = (name ?: "").uppercase()
    // Letters À to Ÿ stay inside words, and "TOP" and "TOP10" must be whole words.
    val words = n.split(Regex("[^A-Z0-9+\u00C0-\u0178]+"))
    return n.contains("NETFLIX") || n.contains("PRIME") || n.contains("AMAZON") ||
        n.contains("APPLE") || n.contains("DISNEY") || n.contains("HBO") ||
        n.contains("PARAMOUNT") || n.contains("BLOCKBUSTER") ||
        n.contains("TENDANCE") || n.contains("TRENDING") || n.contains("POPULAIRE") ||
        "TOP" in words || "TOP10" in words || n.contains("TOP 10")
}

// Rang de langue d'une catégorie : FRANÇAIS = 0, PORTUGAIS = 1, le reste = 2.
// On se fie au marqueur de pays dans le NOM de la catégorie.
internal fun langRank(name: String?): Int {
    val n = (name ?: "").uppercase()
    val tok = n.split(Regex("[^A-Z\u00C0-\u0178]+"))
    // French is checked first, so a name marked both FR and PT ranks 0.
    if ("FRANCE" in n || "FRANCAIS" in n || "FRANÇAIS" in n || "FRENCH" in n ||
        "FR" in tok) return 0
    if ("PORTUG" in n || "BRESIL" in n || "BRÉSIL" in n || "BRASIL" in n ||
        "BRAZIL" in n || "PT" in tok || "BR" in tok) return 1
    return 2
}
