/*
 * Marks the high-zoom map download finished by setting status and clearing progress.
 */
package com.gallanor.walkietalkie

private suspend fun MainViewModel.finishHighZoomDownload() {
    _mapDownloadStatus.value = "✓ 台灣離線圖已就緒"
    _mapDownloadProgress.value = null
}
