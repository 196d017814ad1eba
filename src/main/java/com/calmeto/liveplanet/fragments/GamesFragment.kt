/*
 * Shows the games screen by placing a room list for the LIVETOUR company id inside the layout's
 * gamesContainer.
 */
package com.calmeto.liveplanet.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.calmeto.liveplanet.R

class GamesFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_games, container, false)

        // Only a first creation adds the list, because after recreation the child fragment manager
        // restores the one already there, and replacing it would throw that restored list away.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.gamesContainer,
                    RoomListFragment.newInstance("LIVETOUR")
                )
                .commit()
        }

        return view
    }
}
