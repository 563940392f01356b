/*
 * Shows an AppModel's more-info text and, when its video_url is a YouTube watch link, an embedded
 * player cued to that video. The model arrives through getNewInstance's "data" argument and is
 * read in onViewCreated. The player view is then made visible, registered as a lifecycle observer
 * and given a listener that cues the video once the player is ready.
 */
package com.valbetro.app.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.fragment.app.Fragment
import com.valbetro.app.R
import com.valbetro.app.models.AppModel
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class ItemMoreInfoFragment : Fragment() {
    lateinit var model: AppModel
    private var mColorFlag = -1
    private var mSizeFlag = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the item description layout, which must therefore contain youtube_player_view as
        // well as txtRewardSteps.
        return inflater.inflate(R.layout.fragment_itemdecription, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the fragment was built without the "data" argument.
        model = arguments?.getSerializable("data") as AppModel

        // An empty URL, or one without "watch?v=", leaves the player view with the visibility the
        // layout gives it.
        if (model.video_url.length > 0) {
            if (model.video_url.contains("watch?v=")) {
                requireView().findViewById<YouTubePlayerView>(R.id.youtube_player_view).visibility =
                    View.VISIBLE
                // Registering the view as an observer delivers this fragment's lifecycle events to
                // the player.
                lifecycle.addObserver(requireView().findViewById<YouTubePlayerView>(R.id.youtube_player_view))

                requireView().findViewById<YouTubePlayerView>(R.id.youtube_player_view)
                    .addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                        override fun onReady(@NonNull youTubePlayer: YouTubePlayer) {
                            // Video id is the "v=" value of the first query segment
                            youTubePlayer.cueVideo(
                                model.video_url.split("&")[0].split(
                                    "v="
                                )[1], 0f
                            )
                        }
                    })
            }
        }

        val txtRewardSteps = requireView().findViewById<TextView>(R.id.txtRewardSteps)
        // The more-info text goes into the view named txtRewardSteps, because the layout is
        // shared.
        txtRewardSteps.text = model.more_info
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("mylog", "onDestroyView")
    }


    private fun bindData() {

    }

    private fun bindAdapters() {

    }

    companion object {
        fun getNewInstance(model: AppModel): ItemMoreInfoFragment {
            val fragment = ItemMoreInfoFragment()
            val args = Bundle()
            args.putSerializable("data", model)
            fragment.arguments = args
            return fragment
        }
    }
}
