/*
 * Starts or stops WalkieService as group info arrives. A null value forgets the remembered key and
 * stops the service. Otherwise the owner flag and owner IP form a key, which is stored on the view
 * model so repeated emissions do not restart a service that is already connected.
 */
package com.gallanor.walkietalkie

import android.app.Application
import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.service.WalkieService
import kotlinx.coroutines.flow.FlowCollector

internal class GroupFormationServiceCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Pair<Boolean, String>?> {
        override suspend fun emit(value: Pair<Boolean, String>?) {
            if (value == null) {
                viewModel.lastServiceKey = null
                WalkieService.stop(viewModel.getApplication<Application>())
                return
            }
            val (isOwner, ownerIp) = value
            // A non-owner with a blank owner IP is skipped until an IP arrives.
            if (!isOwner && ownerIp.isBlank()) return
            val key = "$isOwner:$ownerIp"
            if (key == viewModel.lastServiceKey && WalkieEngine.connected.value) return
            viewModel.lastServiceKey = key
            WalkieService.start(viewModel.getApplication<Application>(), isOwner, ownerIp)
        }
    }
