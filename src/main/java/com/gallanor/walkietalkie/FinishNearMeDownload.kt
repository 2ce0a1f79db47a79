/*
 * Marks the nearby street-map download finished by setting status and clearing progress.
 */
package com.gallanor.walkietalkie

private suspend fun MainViewModel.finishNearMeDownload() {
    _mapDownloadStatus.value = "✓ 附近街道圖已就緒（離線可放大）"
    _mapDownloadProgress.value = null
}
