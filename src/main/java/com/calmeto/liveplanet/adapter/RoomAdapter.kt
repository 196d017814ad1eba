/*
 * Binds room JSON objects to rows with a title, an advertisement thumbnail, a download status and
 * two buttons. The adapter only renders state and passes each download or play tap, with its room
 * object, to the caller's callbacks.
 */
package com.calmeto.liveplanet.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calmeto.liveplanet.R
import org.json.JSONObject

/**
 * The downloaded flag is read only at bind time, so a changed room object shows its new status
 * only after the caller notifies the adapter.
 */
class RoomAdapter(
    private val rooms: List<JSONObject>,
    private val onDownload: (JSONObject) -> Unit,
    private val onPlay: (JSONObject) -> Unit
) : RecyclerView.Adapter<RoomAdapter.RoomHolder>() {

    inner class RoomHolder(v: View) : RecyclerView.ViewHolder(v) {
        val thumbnail: ImageView   = v.findViewById(R.id.imageThumbnail)
        val title: TextView        = v.findViewById(R.id.textTitle)
        val status: TextView       = v.findViewById(R.id.textStatus)
        val download: ImageButton  = v.findViewById(R.id.buttonDownload)
        val play: ImageButton      = v.findViewById(R.id.buttonPlay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.room_item, parent, false)
        return RoomHolder(view)
    }

    override fun getItemCount() = rooms.size

    override fun onBindViewHolder(holder: RoomHolder, position: Int) {
        val room = rooms[position]

        // optString gives an empty title rather than throwing when roomName is missing.
        holder.title.text = room.optString("roomName")

        // --- Advertise Logic ---
        val advertise = room.optJSONObject("advertise")
        // For example, advertise {"image": " "} fails isNotBlank and takes the placeholder branch,
        // as does a missing or non-object advertise value.
        if (advertise != null && advertise.has("image") && advertise.optString("image").isNotBlank()) {
            holder.thumbnail.visibility = View.VISIBLE
            Glide.with(holder.itemView)
                .load(advertise.optString("image"))
                .placeholder(R.drawable.room_placeholder)
                .error(R.drawable.room_placeholder)
                .into(holder.thumbnail)
        } else {
            // Both branches set visibility and image because holders are recycled. clear cancels
            // any Glide load still pending from a previous room so it cannot overwrite the
            // placeholder.
            holder.thumbnail.visibility = View.VISIBLE // force show placeholder
            Glide.with(holder.itemView).clear(holder.thumbnail)
            holder.thumbnail.setImageResource(R.drawable.room_placeholder)
        }


        // --- Download & Status ---
        if (room.optBoolean("downloaded")) {
            holder.status.text = "Downloaded"
            holder.download.setImageResource(R.drawable.ic_delete)
            holder.download.contentDescription = "Delete"
            holder.download.backgroundTintList = ColorStateList.valueOf(Color.RED)
        } else {
            holder.status.text = "Not downloaded"
            holder.download.setImageResource(R.drawable.ic_download)
            holder.download.contentDescription = "Download"
            holder.download.backgroundTintList = ColorStateList.valueOf(Color.BLUE)
        }

        holder.download.setOnClickListener {
            onDownload(room)
        }
        holder.play.setOnClickListener {
            onPlay(room)
        }
    }

}
