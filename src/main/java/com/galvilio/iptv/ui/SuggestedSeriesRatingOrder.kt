package com.galvilio.iptv.ui

import com.galvilio.iptv.data.SeriesStream

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders series by numeric rating, highest first; missing or unparsable ratings count as 0.
class SuggestedSeriesRatingOrder : Comparator<SeriesStream> {
    /**
     * Swapped arguments: "7.2" comes before null, which counts as 0; negative ratings fall below
     * missing ones.
     */
    override fun compare(a: SeriesStream, b: SeriesStream): Int =
        compareValues(b.rating?.toFloatOrNull() ?: 0f, a.rating?.toFloatOrNull() ?: 0f)
}
