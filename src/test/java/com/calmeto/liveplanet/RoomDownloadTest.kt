package com.calmeto.liveplanet

import com.calmeto.liveplanet.download.DownloadManager
import com.calmeto.liveplanet.repository.RoomRepository
import com.calmeto.liveplanet.storage.RoomStorage
import java.io.File
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class RoomDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = newStorage()
    private fun obj(path: String, text: String) = File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun gs(path: String) = "gs://b/" + path.replace("/", "%2F")
    private fun local(path: String) = File(app.filesDir, path)

    @Test fun loadRoomPrefersLocalCopyThenFirestore() {
        val id = "r${System.nanoTime()}"
        db.collection("rooms").document(id).set(mapOf("roomName" to "remote"))
        val repo = RoomRepository(app)
        val got = mutableListOf<String>()
        // The first load has no local copy and returns the Firestore value. Once a local room.json
        // is saved, the same id returns the local value.
        repo.loadRoom(id, { got += it.getString("roomName") }, { fail() }); idle()
        RoomStorage(app).saveRoom(id, JSONObject().put("roomName", "local"))
        repo.loadRoom(id, { got += it.getString("roomName") }, { fail() }); idle()
        repo.loadRoom("no$id", { fail() }, { got += "error" }); idle()
        assertEquals(listOf("remote", "local", "error"), got)
    }

    @Test fun assetRules() {
        var empty = 0
        // A room with no assets reports completion at once, before any looper idle.
        DownloadManager(app).downloadRoom(JSONObject(), { _, _, _ -> }, { empty++ })
        assertEquals(1, empty)
        obj("x/a.png", "A"); obj("x/b.jpg", "B"); obj("x/m.glb", "NEW")
        // An older local file already exists at the model's path, so the download must leave it
        // alone.
        local("x/m.glb").apply { parentFile!!.mkdirs(); writeText("OLD") }
        val photo = JSONObject().put("pbig", gs("x/b.jpg")).put("psma", gs("x/missing.jpg"))
        val room = JSONObject("""{"textures":{"images":[{"url":""},{"name":"no url"},{"url":"${gs("x/a.png")}"}],
            "icons":[{"i2d":"gs://b/..%2Fevil.png"}],"models":[{"model":"${gs("x/m.glb")}"}],
            "videos":[{"url":"http://127.0.0.1:8080/v.mp4"}]}}""")
            .put("backgroundPhoto", JSONArray().put(photo))
        val totals = mutableListOf<Int>(); var finished = 0
        DownloadManager(app).downloadRoom(room, { _, total, _ -> totals += total }, { finished++ }); idle()
        // Six progress calls, each with a total of six, then a single completion.
        assertEquals(List(6) { 6 } to 1, totals to finished)
        // The two images are copied; the model keeps "OLD", because an existing local file is not
        // overwritten.
        assertEquals(listOf("A", "B", "OLD"), listOf("x/a.png", "x/b.jpg", "x/m.glb").map { local(it).readText() })
        // The icon's ..%2F path would land beside filesDir, and no such file may appear there.
        assertFalse(File(app.filesDir.parentFile, "evil.png").exists())
        val images = room.getJSONObject("textures").getJSONArray("images")
        assertEquals("", images.getJSONObject(0).getString("url"))
        assertEquals("http://127.0.0.1:8080/x/a.png", images.getJSONObject(2).getString("url"))
        // An empty URL stays empty. A URL whose object is missing is still rewritten to the
        // local-server address.
        assertEquals("http://127.0.0.1:8080/x/missing.jpg", photo.getString("psma"))
    }
}
