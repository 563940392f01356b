/*
 * Shows the reward steps text of one AppModel. getNewInstance stores the model as a Serializable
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

class ItemDescriptionFragment : Fragment() {
    lateinit var model: AppModel
    private var mColorFlag = -1
    private var mSizeFlag = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the layout shared with the other item fragments, whose txtRewardSteps view
        // receives this fragment's text.
        return inflater.inflate(R.layout.fragment_itemdecription, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments, the null result fails the cast to non-null AppModel and throws.
        model = arguments?.getSerializable("data") as AppModel

        val txtRewardSteps = requireView().findViewById<TextView>(R.id.txtRewardSteps)
        txtRewardSteps.text = model.reward_steps
    }

    private fun bindData() {

    }

    private fun bindAdapters() {

    }

    companion object {
        fun getNewInstance(model: AppModel): ItemDescriptionFragment {
            val fragment = ItemDescriptionFragment()
            val args = Bundle()
            // The bundle keeps the model across fragment recreation, which is why it is passed as
            // an argument rather than set on a field.
            args.putSerializable("data", model)
            fragment.arguments = args
            return fragment
        }
    }
}
