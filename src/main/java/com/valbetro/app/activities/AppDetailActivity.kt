/*
 * Shows one partner app from the shared AppConstants.apps list and lets the user copy its promo
 * codes and try or open it. onCreate reads the model once, then fills the header, the image pager,
 * three tab fragments and one inflated row per promo code, and wires the action button. Every
 * server call goes through API.api with AppSettings.user. The try and open actions act only inside
 * their request's completeOnMain callback. Whether the app is installed is checked again on each
 * click, so the branch taken follows the current install state, not the label set at creation.
 */
package com.valbetro.app.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonElement
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.ProductImageAdapter
import com.valbetro.app.R
import com.valbetro.app.TabAdapter
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.fragments.ItemDescriptionFragment
import com.valbetro.app.fragments.ItemMoreInfoFragment
import com.valbetro.app.fragments.ItemTermsFragment
import com.valbetro.app.models.AppModel
import com.valbetro.app.services.PackageChangeListenerService
import com.valbetro.app.utils.Utils

/**
 * Details of the partner app at AppConstants.selectedPosition, opened by the lists'
 * redirectFCMClick: images, description / terms / more info, promo codes, and try or open.
 */
class AppDetailActivity : BaseActivity() {
    /**
     * Assigned first thing in onCreate; the click handlers and isInstalled all read it afterwards.
     */
    private lateinit var model: AppModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_detail)
        // selectedPosition must be a valid index into AppConstants.apps when this screen is
        // created; otherwise the lookup throws here.
        model = AppConstants.apps[AppConstants.selectedPosition]
        // Opened once per selection, so the lists' next load doesn't open it again.
        AppConstants.selectedAppPackage = ""

        title = model.name
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        Glide.with(this).load(model.imageLink).apply(RequestOptions().placeholder(R.drawable.default_placeholder))
            .into(findViewById<ImageView>(R.id.imgLogo))
        findViewById<TextView>(R.id.txtName).text = model.name
        // The amount is joined as text, so an amount of 50 shows as "+ RM50".
        findViewById<TextView>(R.id.txtAmount).text = "+ RM" + model.amount
        findViewById<TextView>(R.id.txtPromoDescription).text = model.promo_description

        // Empty image links are dropped, so with image_one "a.png", image_two "" and image_three
        // "c.png" the pager gets two pages.
        val images = arrayListOf(model.image_one, model.image_two, model.image_three).filter { it.isNotEmpty() }
        findViewById<ViewPager>(R.id.imagePager).adapter = ProductImageAdapter(ArrayList(images))

        val tabPager = findViewById<ViewPager>(R.id.tabPager)
        // All three fragments get the same model, and their order fixes tab indices 0, 1 and 2,
        // which the labels below rely on.
        tabPager.adapter = TabAdapter(
            supportFragmentManager,
            arrayOf(ItemDescriptionFragment.getNewInstance(model), ItemTermsFragment.getNewInstance(model), ItemMoreInfoFragment.getNewInstance(model))
        )
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(tabPager)
        // setupWithViewPager makes one tab per adapter page, so the labels are set by index
        // afterwards; getTabAt returns null past the last tab, and the ?. then skips that label.
        listOf(R.string.lbl_description, R.string.lbl_terms, R.string.lbl_more_info).forEachIndexed { index, label ->
            tabLayout.getTabAt(index)?.setText(label)
        }

        val promoCodesContainer = findViewById<LinearLayout>(R.id.promoCodesContainer)
        for (promoCode in model.promo_codes) {
            // Inflated with attachToRoot false, so the container's layout params apply, then added
            // explicitly once its views are filled.
            val row = LayoutInflater.from(this).inflate(R.layout.view_promo_code_item, promoCodesContainer, false)
            row.findViewById<TextView>(R.id.txtPromoCode).text = promoCode.code
            row.findViewById<TextView>(R.id.txtPromoCodeDescription).text = promoCode.promo_des
            row.findViewById<TextView>(R.id.txtPromoCodeExpiry).text = promoCode.expiry_date
            // A null code is copied as an empty string.
            row.findViewById<View>(R.id.btnCopyPromo).setOnClickListener { copyPromoCode(promoCode.code ?: "") }
            promoCodesContainer.addView(row)
        }

        val btnAction = findViewById<MaterialButton>(R.id.btnAction)
        btnAction.setText(if (isInstalled()) R.string.lbl_open else R.string.lbl_try_now)
        btnAction.setOnClickListener { if (isInstalled()) openApp() else tryApp() }
    }

    private fun isInstalled() = Utils.isPackageInstalled(model.packageName, packageManager)

    /**
     * The clipboard and toast come before the server call, so the copy still happens when API.api
     * is null, which makes the ?. skip the report.
     */
    private fun copyPromoCode(code: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Promo code", code))
        showToast(getString(R.string.promo_code_copied, code))
        API.api?.promocodes_copy(this, AppSettings.user, code, model.project_id, SimpleAPICallback())
    }

    /**
     * Records the try, starts the listener that reports the install, then opens the partner's
     * link, or its store page when it has none.
     */
    private fun tryApp() {
        // If API.api is null the call is skipped and the button does nothing. Otherwise the
        // service and the link start only after try_project answers.
        API.api?.try_project(this, AppSettings.user, model.project_id, object : SimpleAPICallback() {
            override fun completeOnMain(response: JsonElement?) {
                val serviceIntent = Intent(activity, PackageChangeListenerService::class.java)
                // Utils.hasOreo picks between a foreground start and a plain start of the listener
                // service.
                if (Utils.hasOreo()) startForegroundService(serviceIntent) else startService(serviceIntent)
                // An empty affiliate_link falls back to the store link.
                val link = if (model.affiliate_link.isNotEmpty()) model.affiliate_link else model.playStoreLink
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }
        })
    }

    private fun openApp() {
        API.api?.open_project(this, AppSettings.user, model.project_id, object : SimpleAPICallback() {
            override fun completeOnMain(response: JsonElement?) {
                // getLaunchIntentForPackage yields null when the package has no launcher activity,
                // and then nothing opens.
                packageManager.getLaunchIntentForPackage(model.packageName)?.let { startActivity(it) }
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
