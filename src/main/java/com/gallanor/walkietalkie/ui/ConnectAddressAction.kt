/*
 * Binds an address to a connect callback, producing a no-argument action.
 */
package com.gallanor.walkietalkie.ui

internal class ConnectAddressAction(private val onConnect: (String) -> Unit, private val address: String) : () -> Unit {
    override fun invoke() = onConnect(address)

}
