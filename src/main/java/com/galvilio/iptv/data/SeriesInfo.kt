package com.galvilio.iptv.data

// Fiche d'une série : détail, saisons et épisodes par numéro de saison.
data class SeriesInfo(
    val detail: SeriesDetail?,
    val seasons: List<SeasonInfo>,
    val episodes: Map<String, List<Episode>>
)
