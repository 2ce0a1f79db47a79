/*
 * Clears both the download status text and the progress value together.
 */
package com.gallanor.walkietalkie

internal suspend fun mapBootstrapCleared(
    viewModel: MainViewModel,
) {
    viewModel._mapDownloadStatus.value = null
    viewModel._mapDownloadProgress.value = null
}
