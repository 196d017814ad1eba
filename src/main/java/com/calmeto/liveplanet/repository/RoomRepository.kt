/*
 * Lists a company's rooms from Firestore and manages their offline copies in RoomStorage. loadRoom
 * prefers the local copy and otherwise does a plain Firestore read that is not saved. downloadRoom
 * always reads remotely, adds the room's items from roomObjects, passes the result to
 * DownloadManager and stores what that returns. deleteRoom touches only local storage, and
 * callbacks run synchronously on local paths and asynchronously on Firestore paths.
 */
package com.calmeto.liveplanet.repository

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.calmeto.liveplanet.download.DownloadManager
import com.calmeto.liveplanet.storage.RoomStorage
import org.json.JSONArray
import org.json.JSONObject

class RoomRepository(
    private val context: Context
) {
    private val firestore = FirebaseFirestore.getInstance()
    private val roomStorage = RoomStorage(context)
    /**
     * Used only by downloadRoom to turn a fetched room JSON into the form that gets stored.
     */
    private val downloadManager = DownloadManager(context)
    fun loadRooms(
        companyId: String,
        onSuccess: (List<JSONObject>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        firestore.collection("rooms")
            .whereEqualTo("company", companyId)
            .get()
            .addOnSuccessListener { result ->
                val list = mutableListOf<JSONObject>()
                for (doc in result) {
                    val json = JSONObject(doc.data)
                    // The document id is added as roomId so each list entry identifies the room
                    // for loadRoom or downloadRoom; this overwrites any roomId field in the data.
                    json.put("roomId", doc.id)
                    list.add(json)
                }
                onSuccess(list)
            }
            .addOnFailureListener {
                onError(it)
            }
    }
    /**
     * Checks local storage only, so it tells whether a room has been stored locally, not whether
     * it exists in Firestore.
     */
    fun roomExists(roomId: String): Boolean {
        return roomStorage.roomExists(roomId)
    }


    fun loadRoom(
        roomId: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // A stored copy is returned even if Firestore holds newer data; the network is used only
        // when nothing is stored.
        val local = roomStorage.loadRoom(roomId)
        if (local != null) {
            Log.d("ROOM", "Room carregada do armazenamento local.")
            onSuccess(local)
            return
        }
        firestore.collection("rooms")
            .document(roomId)
            .get()
            .addOnSuccessListener { document ->
                if (!document.exists()) {
                    onError(Exception("Room não encontrada."))
                    return@addOnSuccessListener
                }
                // This remote result has no userItens and is not saved, so later loads of the same
                // room keep reading Firestore until downloadRoom stores it.
                val firebaseJson = documentToJson(document)
                onSuccess(firebaseJson)
            }
            .addOnFailureListener { e ->
                onError(e)
            }
    }
    private fun documentToJson(document: DocumentSnapshot): JSONObject {
        // A null data map becomes an empty JSON object instead of failing in the JSONObject
        // constructor.
        val data = document.data ?: emptyMap<String, Any>()
        return JSONObject(data)
    }

    fun downloadRoom(
        roomId: String,
        onProgress: (Int, Int, String) -> Unit,
        onSuccess: (JSONObject) -> Unit,
        onError: (Exception) -> Unit
    ) {
        firestore.collection("rooms")
            .document(roomId)
            .get()
            .addOnSuccessListener { document ->
                if (!document.exists()) {
                    onError(Exception("Room não encontrada."))
                    return@addOnSuccessListener
                }
                val firebaseJson = documentToJson(document)
                // Items are read only after the room document is confirmed to exist, and each item
                // keeps just its fields, without its document id, inside userItens.
                firestore.collection("roomObjects").document(roomId).collection("itens")
                    .get().addOnSuccessListener { result ->
                        val userItens = JSONArray()
                        result.documents.forEach { document ->
                            userItens.put(JSONObject(document.data ?: hashMapOf<String, Any>()))
                        }
                        firebaseJson.put("userItens", userItens)
                        // onProgress is passed through unchanged, and both the stored and the
                        // returned JSON are the object that DownloadManager hands to onFinished,
                        // not firebaseJson.
                        downloadManager.downloadRoom(
                            room = firebaseJson,
                            onProgress = onProgress,
                            onFinished = { offlineRoomJson ->
                                roomStorage.saveRoom(
                                    roomId = roomId,
                                    roomJson = offlineRoomJson
                                )
                                onSuccess(offlineRoomJson)
                            }
                        )
                    }
                    .addOnFailureListener { e ->
                        onError(e)
                    }
            }
            .addOnFailureListener { e ->
                onError(e)
            }
    }
    fun deleteRoom(
        roomId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            // Only the local copy is removed; a false result from storage and any thrown exception
            // both reach onError.
            val deleted = roomStorage.deleteRoom(roomId)
            if (deleted) {
                onSuccess()
            } else {
                onError(Exception("Não foi possível apagar a room."))
            }
        } catch (e: Exception) {
            onError(e)
        }
    }
}
