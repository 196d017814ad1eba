/*
 * Shows the signed-in user's email, name and avatar from the JSON object in AppData.user, and lets
 * the user edit the name or open the avatar screen. onCreateView binds every view before loadUser
 * fills them, so the lateinit fields are set by the time either helper runs. Saving checks the
 * trimmed name and writes it back into that same JSON object, and no other step follows the write
 * here.
 */
package com.calmeto.liveplanet.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.activities.AvatarActivity
import com.calmeto.liveplanet.data.AppData
import org.json.JSONObject

class ProfileFragment : Fragment() {

    private lateinit var profileImage: ImageView
    private lateinit var email: EditText
    private lateinit var name: EditText
    private lateinit var buttonAvatar: Button
    private lateinit var buttonSave: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        profileImage = view.findViewById(R.id.profileImage)
        email = view.findViewById(R.id.profileEmail)
        name = view.findViewById(R.id.profileName)
        buttonAvatar = view.findViewById(R.id.buttonAvatar)
        buttonSave = view.findViewById(R.id.buttonSaveProfile)

        loadUser()

        buttonAvatar.setOnClickListener {
            startActivity(Intent(requireContext(), AvatarActivity::class.java))
        }

        buttonSave.setOnClickListener {
            saveProfile()
        }

        return view
    }

    private fun loadUser() {

        // With no user loaded, the fields keep what the layout declares and no image request is
        // made.
        val user = AppData.user ?: return

        email.setText(user.optString("email"))
        name.setText(user.optString("full_name"))

        // Loading and failure both show room_placeholder, so a broken avatar link looks the same
        // as one still loading.
        val avatar = user.optString("profile_picture")

        Glide.with(profileImage)
            .load(avatar)
            .placeholder(R.drawable.room_placeholder)
            .error(R.drawable.room_placeholder)
            .into(profileImage)
    }

    private fun saveProfile() {

        val user = AppData.user ?: return
        // Trimming first means a name of only spaces counts as empty, and "  abc " is checked as
        // the 3-character "abc".
        val nameText = name.text.toString().trim()

        if (nameText.isEmpty()) {
            name.error = "Nome obrigatório"
            return
        }

        // The limit applies to the trimmed length: 10 characters pass, while 11 show the error and
        // leave the user object unchanged.
        if (nameText.length > 10) {
            name.error = "Máximo de 10 caracteres"
            return
        }

        // Changes the JSON object held by AppData.user in place, so later readers of that object
        // see the new name.
        user.put("full_name", nameText)
    }
}
