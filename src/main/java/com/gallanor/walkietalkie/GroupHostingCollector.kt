/*
 * Mirrors each emitted hosting flag into the view model's groupHosting value, unchanged.
 */
package com.gallanor.walkietalkie

import kotlinx.coroutines.flow.FlowCollector

private class GroupHostingCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            viewModel.groupHosting.value = value
        }
    }
