/*
 * Writes near-me progress to the same field that high-zoom progress uses.
 */
package com.gallanor.walkietalkie

private suspend fun MainViewModel.updateNearMeProgress(p: Double) {
    _mapDownloadProgress.value = p
}
