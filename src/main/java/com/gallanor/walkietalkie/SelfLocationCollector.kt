/*
 * Passes the latitude and longitude of each non-null location to the view model's
 * maybeAutoDownloadNearMe, and ignores null fixes.
 */
package com.gallanor.walkietalkie

import android.location.Location
import kotlinx.coroutines.flow.FlowCollector

private class SelfLocationCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Location?> {
        override suspend fun emit(value: Location?) {
            if (value == null) return
            viewModel.maybeAutoDownloadNearMe(value.latitude, value.longitude)
        }
    }
