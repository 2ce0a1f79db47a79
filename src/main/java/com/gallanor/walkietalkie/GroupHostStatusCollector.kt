/*
 * Copies each emitted host status string into the view model's groupHostStatus value.
 */
package com.gallanor.walkietalkie

import kotlinx.coroutines.flow.FlowCollector

private class GroupHostStatusCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            viewModel.groupHostStatus.value = value
        }
    }
