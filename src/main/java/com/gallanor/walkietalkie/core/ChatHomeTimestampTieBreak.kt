/*
 * Chains onto a base comparator, so timestamps are compared only when the base returns zero and
 * the base ordering always takes precedence.
 */
package com.gallanor.walkietalkie.core

import com.gallanor.walkietalkie.model.ChatHomeItem

internal class ChatHomeTimestampTieBreak(private val baseComparator: Comparator<ChatHomeItem>) : Comparator<ChatHomeItem> {
    // 排序時以「最新訊息時間戳」降序當作 tie-breaker，確保同優先順序下最新對話出現在最上方。
    override fun compare(a: ChatHomeItem, b: ChatHomeItem): Int {
        val c = baseComparator.compare(a, b)
        return if (c != 0) c else compareValues(b.timestamp, a.timestamp)
    }
}
