/*
 * Writes the favourite-movie string set straight into prefs, with no JSON step.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs

internal class FavoriteMoviesSaver(private val prefs: Prefs) : (Set<String>) -> Unit {
    override fun invoke(it: Set<String>) { prefs.favoriteMovies = it }
}
