package com.prinenia.app.data

/**
 * Orders pairs by their Int, highest first; ties compare equal.
 */
class ListeningRankComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(o1: Pair<T, Int>, o2: Pair<T, Int>): Int = o2.second.compareTo(o1.second)
}
