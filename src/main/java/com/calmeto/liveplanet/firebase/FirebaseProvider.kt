/*
 * Keeps one process-wide Firestore and one Storage handle, each created on first access through
 * lazy initialization.
 */
package com.calmeto.liveplanet.firebase

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

object FirebaseProvider {

    val firestore: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance()
    }

    val storage: FirebaseStorage by lazy {
        FirebaseStorage.getInstance()
    }
}
