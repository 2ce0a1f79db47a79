/*
 * Publishes high-zoom download progress by writing p to the progress value.
 */
package com.gallanor.walkietalkie

private suspend fun MainViewModel.updateHighZoomProgress(p: Double) {
    _mapDownloadProgress.value = p
}
