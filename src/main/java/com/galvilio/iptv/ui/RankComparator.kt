package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream

// Categories without an entry in the rank map get rank 2.
internal class RankComparator(private val rank: Map<String, Int>) : Comparator<VodStream> {
    /**
     * Lower rank sorts first, so with a missing entry at 2, rank 1 comes before it and rank 3
     * after.
     */
    override fun compare(a: VodStream, b: VodStream): Int =
        compareValues(rank[a.categoryId] ?: 2, rank[b.categoryId] ?: 2)
}
