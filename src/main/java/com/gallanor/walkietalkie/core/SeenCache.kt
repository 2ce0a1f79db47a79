package com.gallanor.walkietalkie.core

/**
 * 簡單的「訊息 ID 去重快取」。LinkedHashMap 以插入順序淘汰最舊的項目，只保留最近 512 筆。
 * Key 為 WireMessage.id；只看 key 是否存在就夠，所以值型別用 Boolean。
 */
internal class SeenCache : LinkedHashMap<String, Boolean>(256, 0.75f, false) {
    /**
     * Once a 513th ID is inserted the oldest is evicted; access order is off, so lookups do not
     * refresh an entry.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>): Boolean {
        return size > MeshRouter.MAX_SEEN
    }
}
