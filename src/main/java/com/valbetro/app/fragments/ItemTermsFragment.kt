/*
 * Shows the terms-of-use text of one AppModel. getNewInstance stores the model as a Serializable
 * argument under "data", and onViewCreated reads it back, so the fragment must be created through
 * getNewInstance.
 */
package com.valbetro.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valbetro.app.R
import com.valbetro.app.models.AppModel

class ItemTermsFragment : Fragment() {
    lateinit var model: AppModel
    private var mColorFlag = -1
    private var mSizeFlag = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the item description layout, so its txtRewardSteps view holds the terms text
        // here.
        return inflater.inflate(R.layout.fragment_itemdecription, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments, the null result fails this non-null cast and throws.
        model = arguments?.getSerializable("data") as AppModel

        val txtRewardSteps = requireView().findViewById<TextView>(R.id.txtRewardSteps)
        txtRewardSteps.text = model.terms_of_use
    }

    private fun bindData() {

    }

    private fun bindAdapters() {

    }

    companion object {
        fun getNewInstance(model: AppModel): ItemTermsFragment {
            val fragment = ItemTermsFragment()
            val args = Bundle()
            // Storing the model in the arguments bundle lets it survive fragment recreation.
            args.putSerializable("data", model)
            fragment.arguments = args
            return fragment
        }
    }
}
