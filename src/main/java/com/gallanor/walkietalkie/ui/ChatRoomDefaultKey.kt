package com.gallanor.walkietalkie.ui

/** Default for LazyListScope.items(key = null). */
private object ChatRoomDefaultKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves Compose to key rows by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
