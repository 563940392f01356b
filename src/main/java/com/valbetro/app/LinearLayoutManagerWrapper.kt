package com.valbetro.app

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The list fragments refill the lists their adapters hold in place, so predictive item animations
 * could read positions that no longer exist; they are turned off.
 */
class LinearLayoutManagerWrapper(context: Context?, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun supportsPredictiveItemAnimations() = false
}
