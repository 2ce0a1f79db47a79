/*
 * Updates only the download progress to p and leaves the status text as it is.
 */
package com.gallanor.walkietalkie

internal suspend fun mapBootstrapProgress(
    viewModel: MainViewModel,
    p: Double,
) {
    viewModel._mapDownloadProgress.value = p
}
