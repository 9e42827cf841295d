package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders movies by numeric rating, highest first; missing or unparsable ratings count as 0.
class SuggestedMoviesRatingOrder : Comparator<VodStream> {
    /**
     * Swapped arguments sort descending: "8.1" comes before "6.5"; null or "n/a" ties with "0".
     */
    override fun compare(a: VodStream, b: VodStream): Int =
        compareValues(b.rating?.toFloatOrNull() ?: 0f, a.rating?.toFloatOrNull() ?: 0f)
}
