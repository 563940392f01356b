/*
 * Pages a list of image URL strings into a ViewPager. Each page inflates the item layout, loads
 * its URL into the image view with Glide and attaches itself to the container. The inflated view
 * doubles as the page key, so isViewFromObject compares by identity and destroyItem removes that
 * same view. An empty URL string gets a bundled drawable instead of a network load.
 */
package com.valbetro.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class ProductImageAdapter(private var mImg: ArrayList<String>) : PagerAdapter() {
    override fun isViewFromObject(v: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page key.
        return v === obj
    }

    override fun getCount(): Int {
        return mImg.size
    }


    override fun instantiateItem(parent: ViewGroup, position: Int): Any {
        // The view is not attached here, because PagerAdapter leaves attaching to instantiateItem,
        // which adds it to the container below.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_itemimage, parent, false)
        val imageView      = v.findViewById<ImageView>(R.id.imgSlider)
        val imgUrl         = mImg[position]

        imageView.loadImageFromUrl(imgUrl)
        parent.addView(v)
        return v
    }

    /**
     * Only callable inside this adapter. A non-empty URL is fetched by Glide, with a drawable
     * shown until the load finishes, and an empty string goes to displayBlankImage.
     */
    fun ImageView.loadImageFromUrl(aImageUrl: String, aPlaceHolderImage: Int = R.drawable.placeholder, aErrorImage: Int = R.drawable.placeholder) {
        if (!aImageUrl.isEmpty())
        {
            Glide.with(this.context)
                    .load(aImageUrl)
                    .apply(RequestOptions().placeholder(R.drawable.default_placeholder))
                    .into(this)
        }
        else
            displayBlankImage(this.context, aPlaceHolderImage)
    }

    fun ImageView.displayBlankImage(aContext: Context, aPlaceHolderImage: Int)
    {
        Glide.with(aContext)
                .load(R.drawable.default_placeholder)
                .into(this)
    }

    override fun destroyItem(parent: ViewGroup, position: Int, obj: Any) {
        parent.removeView(obj as View)
    }
}
