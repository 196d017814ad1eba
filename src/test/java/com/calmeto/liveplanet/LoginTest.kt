/*
 * Tests LoginActivity against a seeded account: a good sign-in fills AppData.user and opens
 * MainActivity, while an empty email or a wrong password keeps the user on the login screen.
 */
package com.calmeto.liveplanet

import android.widget.EditText
import com.calmeto.liveplanet.activities.LoginActivity
import com.calmeto.liveplanet.data.AppData
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A fresh uid, and so a fresh email, for every instance keeps the seeded accounts apart.
     */
    private val uid = "login${System.nanoTime()}"
    private val email = "$uid@liveplanet.test"
    private val activity = lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    @Before fun seed() {
        val f = File.createTempFile("seed", ".json")
        // The seed file declares a single account, with password pw123.
        f.writeText("""{"accounts":[{"email":"$email","password":"pw123","uid":"$uid"}]}""")
        System.setProperty("firebase.stub.seed", f.path)
        // Without this users document, a successful sign-in would stop at the missing-user toast.
        db.collection("users").document(uid).set(mapOf("uid" to uid, "email" to email))
    }

    private fun login(mail: String, pw: String): LoginActivity = activity.value.apply {
        findViewById<EditText>(R.id.loginEmail).setText(mail)
        findViewById<EditText>(R.id.loginPassword).setText(pw)
        findViewById<android.view.View>(R.id.loginButton).performClick()
        idle()
    }

    @Test fun signInLoadsUserAndOpensMain() {
        val a = login(email, "pw123")
        assertEquals(uid, AppData.user!!.getString("uid"))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Finishing takes the login screen off the stack once the main screen starts.
        assertTrue(a.isFinishing)
    }

    @Test fun emptyEmailRefusedOnField() {
        val a = login("", "pw123")
        assertNotNull(a.findViewById<EditText>(R.id.loginEmail).error)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    /**
     * The toast text is the exception's localized message, shown unchanged.
     */
    @Test fun wrongPasswordShowsError() {
        val a = login(email, "wrong")
        assertEquals("The email address or password is incorrect.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
