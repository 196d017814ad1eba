package com.calmeto.liveplanet.bridge

import android.content.Context
import com.calmeto.liveplanet.bridge.commands.Command

class CommandRegistry(private val context: Context) {

    /**
     * Keys must equal the "cmd" strings sent by the page, because CommandDispatcher looks commands
     * up by that exact value.
     */
    fun create(): HashMap<String, Command> {

        val map = HashMap<String, Command>()

        return map
    }
}
