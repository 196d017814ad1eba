/*
 * Binds company JSON objects to RecyclerView rows that show a name and a Glide-loaded thumbnail,
 * and hands each tapped row's object to the caller through onClick.
 */
package com.calmeto.liveplanet.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calmeto.liveplanet.R
import org.json.JSONObject

class CompanyAdapter(
    private val companies: List<JSONObject>,
    private val onClick: (JSONObject) -> Unit
) : RecyclerView.Adapter<CompanyAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val companyName: TextView = view.findViewById(R.id.textCompanyName)
        val companyThumbnail: ImageView = view.findViewById(R.id.imageCompany)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.company_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val company = companies[position]
        // getString throws JSONException when name is missing, whereas thumbnail uses optString,
        // which gives an empty string instead of throwing.
        holder.companyName.text = company.getString("name")

        // Glide ties the load to the row view's lifecycle, and the placeholder also stands in when
        // loading fails.
        Glide.with(holder.itemView)
            .load(company.optString("thumbnail"))
            .placeholder(R.drawable.company_placeholder)
            .error(R.drawable.company_placeholder)
            .into(holder.companyThumbnail)

        // The listener is set again on every bind, so a recycled holder reports the company now at
        // its position.
        holder.itemView.setOnClickListener { onClick(company) }
    }

    override fun getItemCount(): Int = companies.size
}
