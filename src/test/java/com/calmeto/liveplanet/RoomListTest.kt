/*
 * Tests RoomListActivity rows, which come from Firestore rooms filtered by company and take their
 * status from room.json on disk. The tests also cover the download, delete and play buttons with
 * their confirmation dialogs. Each room's title is its own id, which is how a row is found. The
 * screen controller is kept so that one test can destroy the activity while a download is still
 * running.
 */
package com.calmeto.liveplanet

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calmeto.liveplanet.activities.*
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class RoomListTest {
    private val files = RuntimeEnvironment.getApplication().filesDir
    private val company = "C${System.nanoTime()}"
    private lateinit var screen: org.robolectric.android.controller.ActivityController<RoomListActivity>
    private lateinit var a: RoomListActivity

    // The room name equals the new id, so row(id) can match on the title. Extra pairs are added to
    // the document as-is.
    private fun room(company: String = this.company, vararg f: Pair<String, Any>) = "r${System.nanoTime()}".also {
        db.collection("rooms").document(it).set(mapOf("company" to company, "roomName" to it, "event" to "ev", *f))
    }

    // An empty room.json is enough for a room to count as downloaded.
    private fun onDisk(id: String) = File(files, "rooms/$id/room.json").apply { parentFile!!.mkdirs(); writeText("{}") }

    private fun open(companyId: String = company) {
        screen = Robolectric.buildActivity(RoomListActivity::class.java, Intent().putExtra("companyId", companyId)).setup()
        a = screen.get()
        idle()
    }

    // A 5000-pixel layout gives enough space for every row to get a view holder.
    private fun rows() = a.findViewById<RecyclerView>(R.id.recyclerRooms).apply { measure(0, 0); layout(0, 0, 1000, 5000) }

    // single() fails if no row, or more than one row, has this title.
    private fun row(id: String) = rows().let { rv -> (0 until rv.adapter!!.itemCount)
        .map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        .single { it.findViewById<TextView>(R.id.textTitle).text == id } }

    private fun status(id: String) = row(id).findViewById<TextView>(R.id.textStatus).text.toString()

    private fun click(id: String, button: Int) { row(id).findViewById<android.view.View>(button).performClick(); idle() }

    // Reaches only the platform AlertDialog; the delete confirmation is an appcompat dialog and is
    // handled separately.
    private fun answer(button: Int) { ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle() }

    @Test fun listsCompanyRoomsWithStatusFromDisk() {
        // The third room belongs to another company, so only two rows are expected.
        val down = room(); val notDown = room(); room("X$company")
        onDisk(down)
        open()
        assertEquals(2, rows().adapter!!.itemCount)
        assertEquals("Downloaded", status(down))
        assertEquals("Not downloaded", status(notDown))
    }

    @Test fun downloadFetchesAssetsAndSavesRoom() {
        val storage = newStorage()
        File(storage, "rooms/a/sky.png").apply { parentFile!!.mkdirs(); writeText("SKY") }
        val id = room("LIVETOUR", "textures" to mapOf("images" to listOf(mapOf("url" to "gs://b/rooms%2Fa%2Fsky.png"))))
        open("LIVETOUR")
        click(id, R.id.buttonDownload)
        answer(BUTTON_POSITIVE)
        // The dialog shown last must be closed once the download finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The asset keeps its storage path, rooms/a/sky.png, instead of being stored under the
        // room's own folder.
        assertEquals("SKY", File(files, "rooms/a/sky.png").readText())
        val saved = JSONObject(File(files, "rooms/$id/room.json").readText())
        assertEquals("http://127.0.0.1:8080/rooms/a/sky.png",
            saved.getJSONObject("textures").getJSONArray("images").getJSONObject(0).getString("url"))
        assertEquals("Downloaded", status(id))
    }

    // Runs once for LIVETOUR and once for a company id, which covers RoomListFragment and
    // CompanyRoomListFragment.
    @Test fun downloadEndsAfterScreenCloses() = listOf("LIVETOUR", company).forEach { c ->
        val id = room(c)
        open(c)
        click(id, R.id.buttonDownload)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        // Only one main-looper task runs before the activity is destroyed, so the download is
        // still in progress when the screen closes.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        screen.pause().stop().destroy(); idle()
        // room.json is still written after destruction, so the download is finished even without a
        // screen.
        assertTrue(File(files, "rooms/$id/room.json").exists())
    }

    @Test fun deleteRemovesDownloadedRoom() {
        val id = room("LIVETOUR")
        onDisk(id); File(files, "rooms/$id/sky.png").writeText("x")
        open("LIVETOUR")
        // On a room that is already on disk, the same button asks whether to delete it instead.
        click(id, R.id.buttonDownload)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
        assertFalse(File(files, "rooms/$id").exists())
        assertEquals("Not downloaded", status(id))
    }

    @Test fun playOpensLocalUrlInAppAndRemoteUrlInVr() {
        val local = room(); val remote = room(); onDisk(local)
        open()
        click(local, R.id.buttonPlay)
        // For a downloaded room, the negative button plays in the app through the local server, at
        // gameevent/{event}?room={id}&runAndroid=true.
        answer(BUTTON_NEGATIVE)
        val game = shadowOf(a).nextStartedActivity
        assertEquals(GameWebViewActivity::class.java.name, game.component!!.className)
        assertEquals("http://127.0.0.1:8080/gameevent/ev?room=$local&runAndroid=true", game.getStringExtra("url"))
        click(remote, R.id.buttonPlay)
        answer(BUTTON_POSITIVE)
        val vr = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vr.action)
        // For a room that is not downloaded, the positive button opens an https gameevent URL with
        // a VIEW intent.
        assertTrue(vr.dataString!!.matches(Regex("https://[^/]+/gameevent/ev\\?room=$remote")))
    }
}
