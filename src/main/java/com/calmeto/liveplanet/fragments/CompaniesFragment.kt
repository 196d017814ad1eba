/*
 * Shows the list of companies, lets the user add one through a dialog, and opens the room list for
 * a tapped company. The fragment hands one mutable list to the adapter, then replaces that list's
 * contents after every successful repository load and tells the adapter the whole data set
 * changed. Tapping a company stores it in the shared AppData, asks the repository to download it,
 * then starts RoomListActivity with its id. Adding a company fetches the full list again on
 * success.
 */
package com.calmeto.liveplanet.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.activities.RoomListActivity
import com.calmeto.liveplanet.adapter.CompanyAdapter
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.repository.CompanyRepository

import org.json.JSONObject

class CompaniesFragment : Fragment() {

    private lateinit var adapter: CompanyAdapter
    private lateinit var repository: CompanyRepository
    /**
     * Filled in place rather than reassigned, so the list passed to the adapter at construction
     * stays the one being updated.
     */
    private val companies = mutableListOf<JSONObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_companies, container, false)

        // Created before the adapter and the loads, because the click handler and the load
        // callbacks both use it.
        repository = CompanyRepository(requireContext())

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerCompanies)
        recycler.layoutManager = LinearLayoutManager(requireContext())

        // Adapter
        adapter = CompanyAdapter(companies) { company ->
            AppData.company = company
            val intent = Intent(requireContext(), RoomListActivity::class.java)
            // getString throws JSONException when a company object has no companyId, so such a tap
            // fails before any activity starts.
            intent.putExtra("companyId", company.getString("companyId"))
            // The download is requested before startActivity, and its completion is not awaited
            // here.
            repository.downloadCompany(company.getString("companyId"))
            startActivity(intent)
        }

        // Load companies into list + adapter
        repository.loadCompanies(
            onSuccess = { list ->
                companies.clear()
                companies.addAll(list)
                adapter.notifyDataSetChanged()
            },
            onError = { e ->
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
            }
        )

        recycler.adapter = adapter

        // FAB
        val fab = view.findViewById<FloatingActionButton>(R.id.buttonAddCompany)
        fab.setOnClickListener { showAddCompanyDialog() }

        // Each successful load clears the list before adding, so whichever load finishes last
        // decides the contents.
        loadCompanies()
        return view
    }

    private fun showAddCompanyDialog() {
        val input = EditText(requireContext()).apply {
            hint = "Company Name"
        }

        MaterialAlertDialogBuilder(requireContext())
                .setTitle("Add Company")
                .setView(input)
                .setPositiveButton("Add") { _, _ ->
                    val name = input.text.toString().trim()
                    // Blank or whitespace-only input, such as "   " trimmed to "", adds nothing,
                    // and the dialog still closes because the button dismisses it.
                    if (name.isEmpty()) {
                        return@setPositiveButton
                    }

                    // On success the whole list is fetched again instead of the new entry being
                    // inserted locally, so the order matches what the repository returns.
                    repository.addCompany(
                            companyName = name,
                            onSuccess = {
                                Toast.makeText(requireContext(), "Company added", Toast.LENGTH_SHORT).show()
                                loadCompanies()
                            },
                            onError = { error ->
                                Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
                            }
                    )
                }
                .setNegativeButton("Cancel", null)
                .show()
    }
    private fun loadCompanies() {
        repository.loadCompanies(
            onSuccess = { list ->
                companies.clear()
                companies.addAll(list)
                adapter.notifyDataSetChanged()
            },
            onError = { e ->
                Toast.makeText(requireContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        )
    }


}
