package com.galvilio.iptv.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders map entries by their count, highest first.
class SuggestedSeriesCountOrder : Comparator<MutableMap.MutableEntry<String, Int>> {
    /**
     * Arguments are swapped for descending order: counts 2 and 9 put 9 first; equal counts return
     * 0.
     */
    override fun compare(a: MutableMap.MutableEntry<String, Int>, b: MutableMap.MutableEntry<String, Int>): Int =
        compareValues(b.value, a.value)
}
