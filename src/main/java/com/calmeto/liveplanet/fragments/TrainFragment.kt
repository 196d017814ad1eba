/*
 * Shows the training screen by reusing the games layout and hosting a room list for the LIVETEACH
 * company id.
 */
package com.calmeto.liveplanet.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.calmeto.liveplanet.R

class TrainFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_games, container, false)

        // Only a first creation adds the list, because after recreation the child fragment manager
        // restores the one already there.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.gamesContainer,
                    RoomListFragment.newInstance("LIVETEACH")
                )
                .commit()
        }

        return view
    }
}
