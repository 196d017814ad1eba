/*
 * Keeps each room's JSON at filesDir/rooms/{roomId}/room.json. A room counts as present exactly
 * when that file exists.
 */
package com.calmeto.liveplanet.storage

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * A room lives in filesDir/rooms/{roomId}: room.json beside the assets downloaded for it.
 */
class RoomStorage(private val context: Context) {

    private fun roomDir(roomId: String) = File(context.filesDir, "rooms/$roomId")

    private fun roomFile(roomId: String) = File(roomDir(roomId), "room.json")

    fun saveRoom(roomId: String, roomJson: JSONObject) {
        // The room directory is created before writing, because the first save of a room finds no
        // directory.
        roomDir(roomId).mkdirs()
        roomFile(roomId).writeText(roomJson.toString())
    }

    fun loadRoom(roomId: String): JSONObject? {
        val file = roomFile(roomId)
        // Returns null for a room that was never saved. Malformed file content makes JSONObject
        // throw.
        return if (file.exists()) JSONObject(file.readText()) else null
    }

    fun roomExists(roomId: String): Boolean = roomFile(roomId).exists()

    /**
     * Removes the whole room directory, assets included, and returns true only if all of it was
     * deleted.
     */
    fun deleteRoom(roomId: String): Boolean = roomDir(roomId).deleteRecursively()
}
