package com.galvilio.iptv.ui

import com.galvilio.iptv.data.SeriesStream

/**
 * Orders by rating, highest first; missing or unparsable ratings count as 0.
 */
private class HomeRowsSeriesRatingComparator : Comparator<SeriesStream> {

    override fun compare(
        v: SeriesStream,
        v2: SeriesStream
    ): Int {
        // Arguments are read swapped so higher ratings sort first, e.g. 8.1 before 6.5.
        return compareValues(v2.rating?.toFloatOrNull() ?: 0f, v.rating?.toFloatOrNull() ?: 0f)
    }

}
