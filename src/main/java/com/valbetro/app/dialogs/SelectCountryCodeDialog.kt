/*
 * Shows a searchable list of countries in an AlertDialog and reports the chosen entry to the
 * caller. The constructor loads the country_codes string array and copies it into a mutable
 * filtered list. It then wires a RecyclerView adapter that reads that list by position. Each
 * change to the search text rebuilds the filtered list and notifies the adapter. Tapping a row
 * passes the phone code and name to the listener and then dismisses the dialog.
 */
package com.valbetro.app.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valbetro.app.R
import com.valbetro.app.activities.BaseActivity

/**
 * The listener's first argument receives the phone code field of the entry, not the ISO code,
 * because the click handler passes countryPhoneCode.
 */
class SelectCountryCodeDialog(
    activity: BaseActivity,
    var countryCodeChangeListener: (
        countryCode : String,
        countryName : String
        ) -> Unit
): AlertDialog(activity){

    init{
        setTitle("Select Country")

        var countriesArray: Array<String> = context.resources.getStringArray(R.array.country_codes)
        // Working list that the adapter shows; it starts as a full copy of the array and is
        // refilled or replaced on each query change.
        var filterCountriesList: MutableList<String> = mutableListOf()

        for(i in countriesArray.indices){
            filterCountriesList.add(countriesArray[i])
        }

        val dialogView = LayoutInflater.from(context).inflate(
            R.layout.dialog_country_code, null, false)

        val searchView: SearchView = dialogView.findViewById(R.id.search)
        val countryCodeListView: RecyclerView = dialogView.findViewById(R.id.countryCodeList)
        countryCodeListView.layoutManager = LinearLayoutManager(context)

        countryCodeListView.adapter = object: RecyclerView.Adapter<CountryCodeItemViewHolder>(){
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): CountryCodeItemViewHolder {
                val itemView = LayoutInflater.from(context).inflate(
                    R.layout.view_country_code_item,
                    parent,false)
                return CountryCodeItemViewHolder(itemView)
            }

            override fun getItemCount(): Int {
                // The variable is read at call time, so the adapter sees the search listener's
                // reassignment of filterCountriesList.
                return filterCountriesList.size
            }

            override fun onBindViewHolder(holder: CountryCodeItemViewHolder, position: Int) {
                // Entries are "name,phoneCode,isoCode"
                val rawSplitText = filterCountriesList[position].split(",")
                val countryName = rawSplitText[0]
                val countryPhoneCode = rawSplitText[1]
                val countryCode = rawSplitText[2]

                // For an entry such as "France,33,FR" the row shows France, (FR) and +33.
                holder.countryNameView.text = countryName
                holder.countryCodeView.text = "($countryCode)"
                holder.countryPhoneCodeView.text = "+$countryPhoneCode"

                holder.itemView.setOnClickListener {
                    countryCodeChangeListener(countryPhoneCode, countryName)
                    dismiss()
                }
            }

        }

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query restores the full list.
                if(newText == "" || newText.length == 0) {
                    filterCountriesList.removeAll(filterCountriesList)

                    for(i in countriesArray.indices){
                        filterCountriesList.add(countriesArray[i])
                    }

                    countryCodeListView.adapter!!.notifyDataSetChanged()
                } else {
                    filterCountriesList.removeAll(filterCountriesList)

                    val foundCountries = mutableListOf<String>()
                    for(i in countriesArray.indices){
                        // Case-insensitive substring match over the whole raw entry, so typing
                        // "33" also matches an entry whose phone code is 33.
                        if(countriesArray[i].toLowerCase().contains(newText.toLowerCase()))
                            foundCountries.add(countriesArray[i])
                    }
                    // When nothing matches, the full list is shown again instead of an empty one.
                    if(foundCountries.size > 0)
                        filterCountriesList = foundCountries
                    else {
                        filterCountriesList.removeAll(filterCountriesList)
                        for(i in countriesArray.indices){
                            filterCountriesList.add(countriesArray[i])
                        }
                    }

                    countryCodeListView.adapter!!.notifyDataSetChanged()
                }
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

        })

        setView(dialogView)
    }

    /**
     * Looks up the three text views of one row once, when the holder is created, so that binding
     * only sets their text.
     */
    inner class CountryCodeItemViewHolder(view: View): RecyclerView.ViewHolder(view){
        var countryNameView: TextView = view.findViewById(R.id.countryNameView)
        var countryCodeView: TextView = view.findViewById(R.id.countryCodeView)
        var countryPhoneCodeView: TextView = view.findViewById(R.id.countryPhoneCodeView)
    }
}
