/*
 * Downloads the assets a room JSON refers to into the app's files directory and rewrites each
 * reference to a local HTTP URL. downloadRoom collects items from known room arrays and starts one
 * download per item. Whatever the outcome (saved, already present, rejected path, unusable URL or
 * failed transfer), each item ends in finishItem, which rewrites its property and updates the
 * counters. When the pending count reaches zero, the same room object, now changed in place, goes
 * to onFinished. Each downloadRoom call resets the counters, so calls on one instance must not
 * overlap.
 */
package com.calmeto.liveplanet.download

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class DownloadManager(
    private val context: Context
) {

    private val storage = FirebaseStorage.getInstance()

    /**
     * pendingDownloads counts down to zero to trigger onFinished, finishedDownloads counts up for
     * progress, and totalDownloads stays fixed during a run.
     */
    private var pendingDownloads = 0
    private var totalDownloads = 0
    private var finishedDownloads = 0

    fun downloadRoom(
        room: JSONObject,
        onProgress: (done: Int, total: Int, fileName: String) -> Unit,
        onFinished: (JSONObject) -> Unit
    ) {

        val downloads = parseDownloads(room)

        Log.d("DOWNLOAD", "Assets encontrados: ${downloads.size}")

        // With nothing to fetch, onFinished runs at once with the unchanged room, and onProgress
        // never runs.
        if (downloads.isEmpty()) {
            onFinished(room)
            return
        }

        // The counters are set before the loop because finishItem can run synchronously inside it.
        // For example, with 3 items already on disk, all three finish within the loop and the
        // third call fires onFinished.
        pendingDownloads = downloads.size
        totalDownloads = downloads.size
        finishedDownloads = 0

        downloads.forEach {
            download(it, room, onProgress, onFinished)
        }
    }

    /**
     * Keys must hold arrays of objects and "textures" must hold an object, otherwise getJSONObject
     * or getJSONArray throws to downloadRoom's caller.
     */
    private fun parseDownloads(room: JSONObject): List<DownloadItem> {

        val result = mutableListOf<DownloadItem>()

        if (room.has("textures")) {

            val tex = room.getJSONObject("textures")

            if (tex.has("icons")) {
                addUrls(result, tex.getJSONArray("icons"), "i2d")
            }

            if (tex.has("images")) {
                addUrls(result, tex.getJSONArray("images"), "url")
            }

            if (tex.has("videos")) {
                addUrls(result, tex.getJSONArray("videos"), "url")
            }

            if (tex.has("models")) {
                addUrls(result, tex.getJSONArray("models"), "model")
            }

            if (tex.has("audios")) {
                addUrls(result, tex.getJSONArray("audios"), "url")
            }
        }

        if (room.has("backgroundPhoto")) {

            // Each property is scanned across the whole array, so one photo object with both pbig
            // and psma yields two items that share that object.
            addUrls(result, room.getJSONArray("backgroundPhoto"), "pbig")
            addUrls(result, room.getJSONArray("backgroundPhoto"), "pmed")
            addUrls(result, room.getJSONArray("backgroundPhoto"), "psma")
            addUrls(result, room.getJSONArray("backgroundPhoto"), "video")
        }

        if (room.has("background3d")) {

            addUrls(result, room.getJSONArray("background3d"), "modelM")
            addUrls(result, room.getJSONArray("background3d"), "splat")
        }

        return result
    }

    private fun addUrls(
        list: MutableList<DownloadItem>,
        array: JSONArray,
        property: String
    ) {

        for (i in 0 until array.length()) {

            // Any array element that is not an object makes getJSONObject throw.
            val item = array.getJSONObject(i)

            if (!item.has(property)) continue

            val url = item.getString(property)

            if (url.isNotBlank()) {

                list.add(
                    DownloadItem(item, property, url)
                )
            }
        }
    }

    private fun download(
        item: DownloadItem,
        room: JSONObject,
        onProgress: (done: Int, total: Int, fileName: String) -> Unit,
        onFinished: (JSONObject) -> Unit
    ) {

        val url = item.remoteUrl

        // A URL that is not a Storage URL has no reference; its item ends like a failed download.
        val ref = try {
            storage.getReferenceFromUrl(url)
        } catch (e: IllegalArgumentException) {
            null
        }

        // Uri.pathSegments decodes the last segment, and URLDecoder decodes it again. A last
        // segment of rooms%2Fa.png becomes rooms/a.png, so the file lands in filesDir/rooms/a.png,
        // and a "+" turns into a space.
        val relativePath = getRelativePath(url)

        // This is set before any finishItem call, because the rewrite to a local URL reads it.
        item.relativePath = relativePath

        val localFile = File(context.filesDir, relativePath)

        // Rejects paths that resolve outside filesDir, including the empty path from a failed
        // parse, which resolves to filesDir itself. The check runs before mkdirs, so no directory
        // is created for a rejected path.
        if (!isInsideFilesDir(localFile)) {

            Log.e("DOWNLOAD", "Caminho inválido: $relativePath")

            finishItem(item, room, onProgress, onFinished)
            return
        }

        localFile.parentFile?.mkdirs()

        // An existing file is reused without checking its size or contents.
        if (localFile.exists()) {

            Log.d("DOWNLOAD", "Já existe: $relativePath")

            finishItem(item, room, onProgress, onFinished)
            return
        }

        // This check comes after the existence test, so a non-Storage URL whose file is already on
        // disk still gets its local URL.
        if (ref == null) {

            finishItem(item, room, onProgress, onFinished)
            return
        }

        Log.d("DOWNLOAD", "Baixando $relativePath")

        // Both success and failure go through finishItem, so a failed transfer still counts toward
        // completion.
        ref.getFile(localFile)
            .addOnSuccessListener {

                Log.d("DOWNLOAD", "OK $relativePath")

                finishItem(item, room, onProgress, onFinished)

            }
            .addOnFailureListener {

                Log.e("DOWNLOAD", "Erro $relativePath", it)

                finishItem(item, room, onProgress, onFinished)
            }
    }

    private fun finishItem(
        item: DownloadItem,
        room: JSONObject,
        onProgress: (done: Int, total: Int, fileName: String) -> Unit,
        onFinished: (JSONObject) -> Unit
    ) {

        // The flag marks the item as processed, not that a file exists, since every outcome
        // reaches this point.
        item.downloaded = true

        item.jsonObject.put(
            item.property,
            toLocalUrl(item.relativePath)
        )

        // With 4 items, the third call reports (3, 4, name) to onProgress and leaves pending at 1.
        pendingDownloads--
        finishedDownloads++

        val fileName = File(item.relativePath).name

        onProgress(
            finishedDownloads,
            totalDownloads,
            fileName
        )

        Log.d("DOWNLOAD", "Pendentes: $pendingDownloads")

        // Only the call that brings pending to zero passes the room to onFinished.
        if (pendingDownloads == 0) {

            Log.d("DOWNLOAD", "Todos downloads concluídos.")

            onFinished(room)
        }
    }

    private fun getRelativePath(url: String): String {

        return try {

            val uri = Uri.parse(url)

            URLDecoder.decode(
                uri.pathSegments.last(),
                "UTF-8"
            )

        } catch (e: Exception) {

            Log.e("DOWNLOAD", "Erro convertendo URL", e)

            ""
        }
    }

    private fun isInsideFilesDir(file: File): Boolean {

        val base = context.filesDir.canonicalFile
        val target = file.canonicalFile

        // Appending the separator keeps a sibling such as "files2" from matching "files" and
        // excludes filesDir itself.
        return target.path.startsWith(base.path + File.separator)
    }

    private fun toLocalUrl(relativePath: String): String {

        // The relative path is inserted as decoded, so a space or slash from the file name appears
        // in the URL as is.
        return "http://127.0.0.1:8080/$relativePath"
    }
}
