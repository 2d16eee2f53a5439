/*
 * Orders string-count pairs by count, largest first; the strings are not compared.
 */
package com.selrovo.app.data

import java.util.Comparator

class KaraokeDatabaseGenresGroupedComparator : Comparator<Pair<String, Int>> {
    override fun compare(o1: Pair<String, Int>, o2: Pair<String, Int>): Int {
        return compareValues(o2.second, o1.second)
    }
}
