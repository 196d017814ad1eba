/*
 * Signs a user in with an email and password and then loads that user's profile before opening the
 * main screen. The login button checks that both fields are filled, signs in through FirebaseAuth,
 * and on success reads users/{uid} from FirebaseProvider.firestore. A profile that exists becomes
 * AppData.user, MainActivity starts and this screen finishes. A missing profile, a failed sign-in
 * or a failed read shows a toast and leaves the user on this screen.
 */
package com.calmeto.liveplanet.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calmeto.liveplanet.MainActivity
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.firebase.FirebaseProvider
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

/**
 * Signs the user in and loads users/{uid} into AppData.user, which every other screen reads.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val email = findViewById<EditText>(R.id.loginEmail)
        val password = findViewById<EditText>(R.id.loginPassword)

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            // The email is trimmed but the password is not, so spaces around a password still
            // count.
            val emailText = email.text.toString().trim()
            val passwordText = password.text.toString()
            // Email is checked before password and each failure returns at once, so at most one
            // field shows an error per click.
            if (emailText.isEmpty()) {
                email.error = "Email obrigatório"
                return@setOnClickListener
            }
            if (passwordText.isEmpty()) {
                password.error = "Senha obrigatória"
                return@setOnClickListener
            }
            // Both callbacks run later, on completion; loadUser is reached only after a successful
            // sign-in.
            FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(emailText, passwordText)
                .addOnSuccessListener { result -> loadUser(result.user.uid) }
                .addOnFailureListener { showError(it) }
        }
    }

    private fun loadUser(uid: String) {
        FirebaseProvider.firestore
            .collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) {
                    // A signed-in account with no users document stops here, so AppData.user keeps
                    // whatever it held before.
                    Toast.makeText(this, "Usuário não encontrado", Toast.LENGTH_LONG).show()
                    return@addOnSuccessListener
                }
                // The document's field map is copied into a JSONObject; the other screens read the
                // user from this object.
                AppData.user = JSONObject(doc.data)
                startActivity(Intent(this, MainActivity::class.java))
                // Finishing the screen takes login off the back stack, so Back from the main
                // screen does not come back here.
                finish()
            }
            .addOnFailureListener { showError(it) }
    }

    /**
     * Shows the exception's localized message as-is. LoginTest, for example, expects the
     * wrong-password text to come through unchanged.
     */
    private fun showError(e: Exception) {
        Toast.makeText(this, e.localizedMessage, Toast.LENGTH_LONG).show()
    }
}
