/*
 * Holds process-wide, mutable and nullable references to the local server and to the room, company
 * and user JSON.
 */
package com.calmeto.liveplanet.data

import com.calmeto.liveplanet.server.LocalServer
import org.json.JSONObject

object AppData {
    var server: LocalServer? = null
    var room: JSONObject? = null
    var company: JSONObject? = null
    var user: JSONObject? = null
}
