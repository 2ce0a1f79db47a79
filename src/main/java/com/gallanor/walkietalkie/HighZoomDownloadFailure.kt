/*
 * Shows a download-failure status that includes err and clears the progress value.
 */
package com.gallanor.walkietalkie

internal suspend fun highZoomDownloadFailure(
    viewModel: MainViewModel,
    err: String?,
) {
    viewModel._mapDownloadStatus.value = "中縮放下載失敗：$err"
    viewModel._mapDownloadProgress.value = null
}
