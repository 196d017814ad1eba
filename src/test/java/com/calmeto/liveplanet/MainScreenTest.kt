/*
 * Checks MainActivity's bottom navigation and the profile tab. Each tab puts its fragment in
 * fragmentContainer, and the games and train tabs each put a RoomListFragment for one fixed
 * company id in gamesContainer. The profile tab shows the signed-in user and checks the name
 * length before saving it into AppData.user.
 */
package com.calmeto.liveplanet

import android.widget.EditText
import androidx.fragment.app.Fragment
import com.calmeto.liveplanet.activities.AvatarActivity
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.fragments.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val uid = signedInUser()
    /**
     * The activity is built and idled during field initialization, after uid, so the signed-in
     * user is already in place.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Setting selectedItemId goes through the same path as a tap. After idle() the new fragment is
     * in the container.
     */
    private fun select(item: Int): Fragment {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
    }

    private fun roomListOf(tab: Fragment) =
        (tab.childFragmentManager.findFragmentById(R.id.gamesContainer) as RoomListFragment).companyId

    @Test fun bottomNavigationSwitchesTabs() {
        // With no selection yet, the companies tab is shown first.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CompaniesFragment)
        val games = select(R.id.menu_games)
        assertTrue(games is GamesFragment)
        assertEquals("LIVETOUR", roomListOf(games))
        assertEquals("LIVETEACH", roomListOf(select(R.id.menu_train)))
        assertTrue(select(R.id.menu_profile) is ProfileFragment)
    }

    @Test fun profileShowsUserAndAvatarButtonOpensAvatar() {
        val v = select(R.id.menu_profile).requireView()
        assertEquals("$uid@liveplanet.test", v.findViewById<EditText>(R.id.profileEmail).text.toString())
        assertEquals("Ana", v.findViewById<EditText>(R.id.profileName).text.toString())
        v.findViewById<android.view.View>(R.id.buttonAvatar).performClick()
        assertEquals(AvatarActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun saveChecksNameLength() {
        val v = select(R.id.menu_profile).requireView()
        val name = v.findViewById<EditText>(R.id.profileName)
        fun save(text: String): CharSequence? {
            name.error = null
            name.setText(text)
            v.findViewById<android.view.View>(R.id.buttonSaveProfile).performClick()
            return name.error
        }
        // A blank name is refused as required, and an 11-character name as too long. Neither
        // changes full_name in AppData.user.
        assertEquals("Nome obrigatório", save("  "))
        assertEquals("Máximo de 10 caracteres", save("Ana Marinho"))
        assertEquals("Ana", AppData.user!!.getString("full_name"))
        // Ten characters is the limit: this name is accepted, clears the error and is stored.
        assertEquals(null, save("Ana Marina"))
        assertEquals("Ana Marina", AppData.user!!.getString("full_name"))
    }
}
