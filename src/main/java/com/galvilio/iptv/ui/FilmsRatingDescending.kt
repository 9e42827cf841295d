/*
 * Orders streams by rating, highest first; a missing or unparsable rating counts as zero.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream

private class FilmsRatingDescending : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int =
        compareValues(b.rating?.toFloatOrNull() ?: 0f, a.rating?.toFloatOrNull() ?: 0f)
}
