package com.gallanor.walkietalkie.ui

/** Per-index content type lookup, referencing only [contentType]/[items]. */
private class ChatRoomContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null content type puts every row into one shared reuse pool.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
