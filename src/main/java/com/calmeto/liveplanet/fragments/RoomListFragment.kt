/*
 * Lists the rooms of one company id, lets the user download a room for offline use or delete it,
 * and opens a room either in an external viewer or in the in-app web view. The fragment owns the
 * rooms list that RoomAdapter draws. loadRooms and the download and delete callbacks change that
 * list or its JSONObjects, then call notifyDataSetChanged. RoomRepository does the fetching,
 * downloading and deleting, and its roomExists answer sets each room's downloaded flag. onCreate
 * reads the company id before onCreateView starts loading, because loadRooms passes it to the
 * repository.
 */
package com.calmeto.liveplanet.fragments

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.activities.GameWebViewActivity
import com.calmeto.liveplanet.adapter.RoomAdapter
import com.calmeto.liveplanet.repository.RoomRepository
import java.io.File
import org.json.JSONObject

class RoomListFragment : Fragment() {

    companion object {
        private const val ARG_COMPANY = "companyId"

        /**
         * The id travels in the arguments Bundle, so it survives the fragment being recreated by
         * the fragment manager.
         */
        fun newInstance(companyId: String): RoomListFragment {
            val fragment = RoomListFragment()
            val args = Bundle()
            args.putString(ARG_COMPANY, companyId)
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var companyId: String

    /**
     * The adapter shares this list by reference, so it is changed in place with clear and addAll
     * rather than reassigned, which keeps the adapter seeing updates.
     */
    private val rooms = mutableListOf<JSONObject>()

    private lateinit var adapter: RoomAdapter
    private lateinit var repository: RoomRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an argument the list falls back to LIVEPLANET, so a fragment built with the
        // plain constructor still loads rooms.
        companyId = arguments?.getString(ARG_COMPANY) ?: "LIVEPLANET"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_room_list, container, false)

        // Created for each view, before the adapter callbacks and loadRooms that use it.
        repository = RoomRepository(requireContext())

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerRooms)
        recycler.layoutManager = LinearLayoutManager(requireContext())

        adapter = RoomAdapter(
            rooms,

            onDownload = { room ->

                val roomId = room.getString("roomId")

                if (repository.roomExists(roomId)) {
                    // A room already on the device turns the download button into delete, after a
                    // confirmation dialog.
                    confirmDelete(room)
                } else {
                    showDownloadDialog(room)
                }
            },

            onPlay = { room -> val roomId = room.getString("roomId")
                val event = room.getString("event")

                val localRoomFile = File(
                    requireContext().filesDir,
                    "rooms/$roomId/room.json"
                )

                // Downloaded rooms are served locally, others are opened online
                val url = if (localRoomFile.exists()) {
                    "http://127.0.0.1:8080/gameevent/$event?room=$roomId&runAndroid=true"
                } else {
                    "https://games.example/gameevent/$event?room=$roomId"
                }

                AlertDialog.Builder(requireContext())
                    .setTitle("Open Room")
                    .setMessage("Choose how you want to play.")

                    .setPositiveButton("🥽 VR") { _, _ ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // VR hands the URL to whichever app resolves ACTION_VIEW for it, not to
                        // the app's own web view.
                        startActivity(intent)
                    }

                    .setNegativeButton("📱 Mobile") { _, _ ->
                        val intent = Intent(requireContext(), GameWebViewActivity::class.java)
                        // Mobile passes the same URL, local or online, as the url extra to the
                        // in-app web view activity.
                        intent.putExtra("url", url)
                        startActivity(intent)
                    }

                    .setNeutralButton("Cancel", null)
                    .show()
             }
        )

        recycler.adapter = adapter

        // Loading starts only after the adapter is created and attached, since the success
        // callback calls adapter.notifyDataSetChanged.
        loadRooms()

        return view
    }

    private fun loadRooms() {
        repository.loadRooms(
            companyId = companyId,

            onSuccess = { newRooms ->
                rooms.clear()

                for (room in newRooms) {
                    // getString throws a JSONException if a room lacks roomId, which ends this
                    // callback with the list already cleared and not refilled.
                    val roomId = room.getString("roomId")
                    // The flag is stored on each room object so the adapter can show its state,
                    // and download and delete later flip the same field.
                    room.put("downloaded", repository.roomExists(roomId))
                }

                rooms.addAll(newRooms)
                adapter.notifyDataSetChanged()
            },

            onError = { error ->
                Toast.makeText(
                    requireContext(),
                    error.localizedMessage,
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

        // Non-cancellable, so back or an outside touch cannot close it, and only the success or
        // error callback dismisses it.
        val progressDialog = ProgressDialog(requireContext()).apply {
            setTitle("Downloading room")
            setMessage("Preparing download...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            show()
        }

        repository.downloadRoom(

            roomId = roomId,

            onProgress = { downloaded, total, fileName ->

                activity?.runOnUiThread {

                    // Updates go through activity.runOnUiThread and are skipped when the fragment
                    // has no activity. With total 20 and downloaded 5, the bar shows 5 of 20 and
                    // the text ends with "5 / 20" under the current file name.
                    progressDialog.max = total
                    progressDialog.progress = downloaded

                    progressDialog.setMessage(
                        "Downloading...\n\n$fileName\n\n$downloaded / $total"
                    )
                }
            },

            onSuccess = {

                activity?.runOnUiThread {

                    progressDialog.dismiss()

                    // Marks the same JSONObject held in rooms, so the adapter redraws this row as
                    // downloaded without reloading the list.
                    room.put("downloaded", true)
                    adapter.notifyDataSetChanged()

                    Toast.makeText(
                        requireContext(),
                        "Room downloaded successfully!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            },

            onError = { error ->

                activity?.runOnUiThread {

                    progressDialog.dismiss()

                    Toast.makeText(
                        requireContext(),
                        error.localizedMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    private fun confirmDelete(room: JSONObject) {

        // Falls back to the words "this room" when the name is missing, so the message still reads
        // as a sentence.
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

        val roomId = room.optString("roomId")

        // On success the room's downloaded flag is cleared so its row returns to the download
        // state. On failure the flag stays as it was and the error message is shown.
        repository.deleteRoom(

            roomId = roomId,

            onSuccess = {

                room.put("downloaded", false)
                adapter.notifyDataSetChanged()

                Toast.makeText(
                    requireContext(),
                    "Room deleted",
                    Toast.LENGTH_SHORT
                ).show()
            },

            onError = { error ->
                Toast.makeText(
                    requireContext(),
                    "Error deleting room: ${error.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        )
    }
}
