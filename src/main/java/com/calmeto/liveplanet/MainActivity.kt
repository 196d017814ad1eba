/*
 * Hosts the bottom-navigation shell. Each menu item swaps a fresh fragment into fragmentContainer
 * through openFragment, and the companies screen is shown first.
 */
package com.calmeto.liveplanet

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.calmeto.liveplanet.fragments.CompaniesFragment
import com.calmeto.liveplanet.fragments.GamesFragment
import com.calmeto.liveplanet.fragments.ProfileFragment
import com.calmeto.liveplanet.fragments.TrainFragment
import com.calmeto.liveplanet.server.LocalServer

class MainActivity : AppCompatActivity() {

    private var server: LocalServer? = null  // class-level reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // previous fragment, which this call would otherwise replace.
        if (savedInstanceState == null) {
            openFragment(CompaniesFragment())
        }

        // Returning true marks the tapped item as selected, while false for an unknown id leaves
        // both the selection and the fragment unchanged.
        bottomNavigation.setOnItemSelectedListener { item ->
            when(item.itemId) {
                R.id.menu_companies -> {
                    openFragment(CompaniesFragment())
                    true
                }
                R.id.menu_games -> {
                    openFragment(GamesFragment())
                    true
                }
                R.id.menu_train -> {
                    openFragment(TrainFragment())
                    true
                }
                R.id.menu_profile -> {
                    openFragment(ProfileFragment())
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    /**
     * replace keeps exactly one fragment in the container, and with no back-stack entry, Back
     * leaves the activity rather than the tab.
     */
    private fun openFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    override fun onDestroy() {
        server?.stop()
        super.onDestroy()
    }
}
