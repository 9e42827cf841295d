/*
 * Returns a copy sorted by ascending category rank; equal ranks keep input order.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream

internal fun sortMovies(m: List<VodStream>, rank: Map<String, Int>): List<VodStream> =
    m.sortedWith(RankComparator(rank))
