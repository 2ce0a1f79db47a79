/*
 * Reports a failed nearby street-map download with its error and clears progress.
 */
package com.gallanor.walkietalkie

private suspend fun MainViewModel.failNearMeDownload(err: String) {
    _mapDownloadStatus.value = "附近街道圖失敗（可能被 OSM 限流，請改 Wi‑Fi 稍後重試）：$err"
    _mapDownloadProgress.value = null
}
