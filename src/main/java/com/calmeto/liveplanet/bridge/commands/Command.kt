/*
 * Contract for bridge commands, where each one receives the whole parsed message object.
 */
package com.calmeto.liveplanet.bridge.commands

import org.json.JSONObject

interface Command {
    fun execute(json: JSONObject)
}
