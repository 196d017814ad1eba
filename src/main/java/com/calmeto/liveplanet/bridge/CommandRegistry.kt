/*
 * Builds a new map from command name to handler on each create call, and "toast" is its only
 * entry.
 */
package com.calmeto.liveplanet.bridge

import com.calmeto.liveplanet.bridge.commands.Command
import com.calmeto.liveplanet.bridge.commands.ToastCommand
import com.calmeto.liveplanet.core.AppServices

class CommandRegistry(private val services: AppServices) {

    fun create(): HashMap<String, Command> {

        val map = HashMap<String, Command>()
        map["toast"] = ToastCommand(services)

        return map
    }
}
