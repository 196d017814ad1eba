/*
 * Parses each bridge message as JSON and runs the command named by its "cmd" string from the
 * registry's map. Unknown names, malformed JSON and any exception thrown while a command runs are
 * only logged.
 */
package com.calmeto.liveplanet.bridge

import android.util.Log
import com.calmeto.liveplanet.bridge.commands.Command
import com.calmeto.liveplanet.core.AppServices
import org.json.JSONObject

class CommandDispatcher(services: AppServices) {

    private val commands =
        CommandRegistry(services).create()

    fun execute(message: String) {

        try {

            val json = JSONObject(message)

            val cmd = json.getString("cmd")

            commands[cmd]?.execute(json) ?: run {
                Log.e("Liveplanet", "Comando desconhecido: $cmd")
            }
        } catch (e: Exception) {
            Log.e("Liveplanet", "Erro", e)
        }
    }
}
