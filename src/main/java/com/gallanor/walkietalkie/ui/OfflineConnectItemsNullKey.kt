/*
 * Key function that returns null for every item, whatever its value.
 */
package com.gallanor.walkietalkie.ui

object OfflineConnectItemsNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null

}
