package com.gallanor.walkietalkie.core

/**
 * Lexicographic order by key; values are ignored.
 */
private class PeerEntryKeyComparator : Comparator<Map.Entry<String, *>> {
    // 依 key 字典序排序 map 項目。
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
