package com.gallanor.walkietalkie.core

import com.gallanor.walkietalkie.model.ChatHomeItem

/**
 * Group chat sorts first; compareValues on booleans puts true after false, hence the reversed
 * arguments.
 */
object ChatHomeGroupFirst : Comparator<ChatHomeItem> {
    // 對 chat home items 做排序：群組聊天（key 為 "group"）一律排在最上面。
    override fun compare(a: ChatHomeItem, b: ChatHomeItem): Int =
        compareValues(b.key == "group", a.key == "group")
}
