/*
 * Marks a background low-zoom offline-map download as started and resets progress to 0.0.
 */
package com.gallanor.walkietalkie

internal suspend fun mapBootstrapStarted(viewModel: MainViewModel) {
    viewModel._mapDownloadStatus.value = "背景下載台灣離線圖（低縮放）…"
    viewModel._mapDownloadProgress.value = 0.0
}
