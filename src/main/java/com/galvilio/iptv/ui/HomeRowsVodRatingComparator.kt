package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream

/**
 * Orders by rating, highest first; missing or unparsable ratings count as 0.
 */
private class HomeRowsVodRatingComparator : Comparator<VodStream> {

    override fun compare(
        v: VodStream,
        v2: VodStream
    ): Int {
        // Arguments are read swapped so higher ratings sort first, e.g. 8.1 before 6.5.
        return compareValues(v2.rating?.toFloatOrNull() ?: 0f, v.rating?.toFloatOrNull() ?: 0f)
    }

}
