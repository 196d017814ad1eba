/*
 * Shows the rooms of one company, taken from the companyId intent extra. It picks RoomListFragment
 * for the two special ids and CompanyRoomListFragment for every other id.
 */
package com.calmeto.liveplanet.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.fragments.CompanyRoomListFragment
import com.calmeto.liveplanet.fragments.RoomListFragment

class RoomListActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any fragment is built. A missing extra becomes an empty string, which
     * matches neither special id and so takes the CompanyRoomListFragment branch.
     */
    lateinit var companyId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_list)

        // Extract the companyId from the intent
        companyId = intent.getStringExtra("companyId") ?: ""

        // Show appropriate fragment based on companyId
        when (companyId) {
            "LIVETOUR", "LIVETEACH" -> {
                // Skipped on recreation, since the fragment manager restores the existing fragment
                // itself and a second transaction would replace it.
                if (savedInstanceState == null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, RoomListFragment.newInstance(companyId))
                        .commit()
                }
            }
            else -> {
                // For ALL OTHER companies, show CompanyRoomListFragment
                if (savedInstanceState == null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, CompanyRoomListFragment.newInstance(companyId))
                        .commit()
                }
            }
        }
    }
}
