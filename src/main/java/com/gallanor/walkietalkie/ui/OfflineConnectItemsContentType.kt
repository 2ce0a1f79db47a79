/*
 * Maps a list index to the contentType of the item at that index.
 */
package com.gallanor.walkietalkie.ui

class OfflineConnectItemsContentType(private val contentType: (Any) -> Any?, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
