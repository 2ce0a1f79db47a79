package com.gallanor.walkietalkie.ui

/**
 * Maps a list index to the caller's key for that item; index must be valid.
 */
class OfflineConnectItemsKey2(private val key: (Any) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

}
