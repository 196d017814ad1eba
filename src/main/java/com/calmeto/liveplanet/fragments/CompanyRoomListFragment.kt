/*
 * Lists the rooms of one company and manages their offline copies and how they are launched. The
 * company id comes from fragment arguments. Each room from RoomRepository is tagged with a
 * downloaded flag before the adapter is notified. One row action switches local state: a
 * downloaded room can be deleted after confirmation, and any other room can be downloaded behind a
 * progress dialog. The other row action builds a game URL, local when the room's room.json is on
 * disk, and opens it in an external viewer or in GameWebViewActivity.
 */
package com.calmeto.liveplanet.fragments

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calmeto.liveplanet.MainActivity
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.activities.GameWebViewActivity
import com.calmeto.liveplanet.adapter.RoomAdapter
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.repository.CompanyRepository
import com.calmeto.liveplanet.repository.RoomRepository

import java.io.File

import org.json.JSONObject

class CompanyRoomListFragment : Fragment() {

    private val rooms = mutableListOf<JSONObject>()
    private lateinit var adapter: RoomAdapter
    private lateinit var repository: RoomRepository
    lateinit var companyId: String
    private lateinit var companyRepository: CompanyRepository
    private lateinit var btnDelete : Button
    private lateinit var btnUpdate : Button

    companion object {
        private const val ARG_COMPANY = "companyId"

        /**
         * Passing the id through arguments rather than a field lets the framework restore it when
         * the fragment is recreated.
         */
        fun newInstance(companyId: String) =
            CompanyRoomListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_COMPANY, companyId)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "LIVEPLANET" when no argument was set, for example when the fragment is
        // made with the plain constructor.
        companyId = arguments?.getString(ARG_COMPANY) ?: "LIVEPLANET"
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_company_room_list, container, false)

        companyRepository = CompanyRepository(requireContext())
        btnDelete = view.findViewById(R.id.btnDelete)
        btnDelete.setOnClickListener {
            // With no user, or a user without uid, an empty string is passed.
            val userId = AppData.user?.optString("uid") ?: ""
            companyRepository.deleteCompany(companyId, userId)
            // deleteCompany takes no callback, so navigation starts without waiting for the
            // deletion to finish.
            startActivity(Intent(requireContext(), MainActivity::class.java))
        }

        repository = RoomRepository(requireContext())

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerRooms)
        recycler.layoutManager = LinearLayoutManager(requireContext())

        adapter = RoomAdapter(
            rooms,
            { room ->

                val roomId = room.getString("roomId")
                // A room already on disk offers deletion, and any other room offers a download, so
                // this action switches between the two.
                if (repository.roomExists(roomId)) {
                    confirmDelete(room)
                } else {
                    showDownloadDialog(room)
                }
            },
            { room ->
                val roomId = room.getString("roomId")
                val eventName = room.getString("event")

                val localRoot = requireContext().filesDir
                // Local play depends only on whether this room.json exists under the app's files
                // directory.
                val localRoomJson = File(localRoot, "rooms/$roomId/room.json")

                // Downloaded rooms are served locally, others from the remote host
                val gameUrl = if (localRoomJson.exists()) {
                    "http://127.0.0.1:8080/gameevent/$eventName?room=$roomId&runAndroid=true"
                } else {
                    "https://app-host.example/gameevent/$eventName?room=$roomId"
                }

                // For roomId r1 and event quiz with room.json present, the URL uses the loopback
                // address on port 8080 with path gameevent/quiz, room=r1 and runAndroid=true.
                // Without the file, the remote host gets the same path and room but no runAndroid
                // parameter.
                AlertDialog.Builder(requireContext())
                    .setTitle("Open Room")
                    .setMessage("Choose how you want to play.")
                    .setPositiveButton("🥽 VR") { _, _ ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(gameUrl))
                        // ACTION_VIEW hands the URL to whichever installed app handles it, and
                        // startActivity throws if no app does.
                        startActivity(intent)
                    }
                    .setNegativeButton("📱 Mobile") { _, _ ->
                        val intent = Intent(requireContext(), GameWebViewActivity::class.java)
                        intent.putExtra("url", gameUrl)
                        startActivity(intent)
                    }
                    .setNeutralButton("Cancel", null)
                    .show()
            }
        )

        recycler.adapter = adapter

        loadRooms()
        return view
    }
    /**
     * Each success clears and refills the list, so calling this again replaces rows rather than
     * duplicating them.
     */
    private fun loadRooms() {

        repository.loadRooms(
            companyId,
            onSuccess = { roomList ->

                rooms.clear()

                for (room in roomList) {

                    val roomId = room.getString("roomId")

                    val downloaded = repository.roomExists(roomId)

                    // The flag is written into the room JSON before the room is added, so each row
                    // object carries its local state; a room whose files are on disk gets
                    // downloaded=true.
                    room.put("downloaded", downloaded)

                }

                rooms.addAll(roomList)

                adapter.notifyDataSetChanged()
            },
            onError = {

                Toast.makeText(
                    requireContext(),
                    it.localizedMessage,
                    Toast.LENGTH_LONG
                ).show()

            }
        )
    }
    private fun showDownloadDialog(room: JSONObject) {
        AlertDialog.Builder(requireContext())
                .setTitle("Download Room")
                .setMessage("Download ${room.optString("roomName")} for offline use?")
                .setPositiveButton("Download") { _, _ ->
                    startDownload(room)
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

    private fun startDownload(room: JSONObject) {

        val roomId = room.getString("roomId")

        // Not cancelable, so only the success or error callback closes it while files are still
        // arriving.
        val dialog = android.app.ProgressDialog(requireContext())
        dialog.setTitle("Downloading room")
        dialog.setMessage("Preparing download...")
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL)
        dialog.setCancelable(false)
        dialog.show()

        // Each callback is posted to the UI thread through activity. When the fragment is
        // detached, activity is null, so the update is dropped and the dialog is never dismissed.
        repository.downloadRoom(
            roomId,

            onProgress = { current, total, file ->
                activity?.runOnUiThread {
                    // Max is set again on every update; with current 3 of total 10 the bar sits at
                    // 3 out of 10 and the message ends with "3 / 10".
                    dialog.max = total
                    dialog.progress = current

                    dialog.setMessage(
                        "Downloading...\n\n$file\n\n$current / $total"
                    )
                }
            },

            onSuccess = {
                activity?.runOnUiThread {
                    dialog.dismiss()

                    // Sets the same flag loadRooms writes, without reloading the whole list.
                    room.put("downloaded", true)
                    adapter.notifyDataSetChanged()
                    Toast.makeText(
                        requireContext(),
                        "Room downloaded successfully!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            },

            onError = {

                activity?.runOnUiThread {
                    dialog.dismiss()

                    Toast.makeText(
                        requireContext(),
                        it.localizedMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    private fun confirmDelete(room: JSONObject) {
        // Uses "this room" when the name key is absent.
        val roomName = room.optString("roomName", "this room")
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Delete downloaded room?")
            .setMessage(
                "Are you sure you want to delete \"$roomName\" from this device? " +
                        "All downloaded files for this room will be removed."
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                deleteRoom(room)
            }
            .show()
    }

    private fun deleteRoom(room: JSONObject) {

        // optString gives an empty id instead of throwing when roomId is missing.
        val roomId = room.optString("roomId")

        // These callbacks update the adapter and show toasts directly, without posting to the UI
        // thread as the download callbacks do.
        repository.deleteRoom(
            roomId,

            onSuccess = {

                room.put("downloaded", false)
                adapter.notifyDataSetChanged()

                Toast.makeText(
                    requireContext(),
                    "Room deleted",
                    Toast.LENGTH_SHORT
                ).show()
            },

            onError = {

                Toast.makeText(
                    requireContext(),
                    "Error deleting room: ${it.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        )
    }
}
