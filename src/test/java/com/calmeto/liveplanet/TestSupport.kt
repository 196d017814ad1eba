package com.calmeto.liveplanet

import android.os.Looper
import com.calmeto.liveplanet.data.AppData
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Shared by the tests: task listeners and posted work run on the main looper.
fun idle() = shadowOf(Looper.getMainLooper()).idle()

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

/** Points the Storage stand-in at a new, empty folder. */
fun newStorage(): File =
    Files.createTempDirectory("storage").toFile().also { System.setProperty("firebase.stub.storage", it.path) }

/** A users/{uid} document, also in AppData.user as the sign-in leaves it; each call a new uid. */
fun signedInUser(): String {
    val uid = "user${System.nanoTime()}"
    val fields = mapOf("uid" to uid, "email" to "$uid@liveplanet.test", "full_name" to "Ana")
    db.collection("users").document(uid).set(fields)
    AppData.user = JSONObject(fields)
    return uid
}
