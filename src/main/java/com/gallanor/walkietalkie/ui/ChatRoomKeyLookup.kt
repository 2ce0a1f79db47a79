package com.gallanor.walkietalkie.ui

/** Per-index key lookup, referencing only [key]/[items]. */
private class ChatRoomKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
