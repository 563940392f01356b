/*
 * Shows and edits the signed-in user's profile, writing every edit straight into AppSettings.user
 * and sending the whole record to the server on save. onCreate sets up the toolbar, registers a
 * receiver that reruns updateUI whenever a profile-update broadcast arrives, and wires the save
 * button. updateUI fills each field from AppSettings.user and attaches a listener that reads the
 * user, changes one field and assigns it back. Save runs update_profile, which checks required and
 * conditional fields in a fixed order, then clickToPost posts them and closes the screen on
 * success. AppConstants.profile_already_open is set while the screen is up and cleared on up
 * navigation, a successful save and destroy.
 */
package com.valbetro.app.activities

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.dialogs.SelectCountryCodeDialog
import com.valbetro.app.models.User
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement
import java.util.Calendar

/**
 * Keeps only the broadcast receiver as a field; form values live in AppSettings.user, which both
 * the widget listeners and update_profile read.
 */
class PersonalInfoActivity : BaseActivity() {
    /**
     * Created in onCreate and unregistered in onDestroy; it is null until onCreate assigns it.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)
        // Marks the profile screen as showing; the flag is cleared again in onSupportNavigateUp,
        // onDestroy and after a successful save.
        AppConstants.profile_already_open=true;
        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Personal Information"
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
        val actionbar: ActionBar? = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
        }

        // Each PROFILE_UPDATE_ACTION broadcast refills the whole form from AppSettings.user, so
        // profile changes stored elsewhere while the screen is open show up here.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                this@PersonalInfoActivity.updateUI()
            }
        }
        // Registration happens before the first updateUI call, and the matching unregisterReceiver
        // call is in onDestroy.
        registerReceiver(receiver, IntentFilter(AppConstants.PROFILE_UPDATE_ACTION))

        // Saving goes through validation first; nothing is posted unless update_profile reaches
        // clickToPost.
        findViewById<View>(R.id.saveButton).setOnClickListener { update_profile() }
        updateUI()
    }

    /**
     * The up arrow behaves like back and also clears the open-screen flag; returning true tells
     * the support library the navigation was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        AppConstants.profile_already_open=false;
        return true
    }

    /**
     * Builds the form: for each field it copies the stored value into the widget, then attaches a
     * listener that copies edits back into AppSettings.user. Spinner fields store an empty string
     * when the prompt at position 0 is chosen, except monthly income. The business, parent and pet
     * checkboxes gate other fields: they show or hide those fields and clear their values, both
     * when toggled and once while the form is filled.
     */
    private fun updateUI() {
        // Name
        val nameView = findViewById<EditText>(R.id.nameView)
        nameView.setText(AppSettings.user.name)
        nameView.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {
                var user = AppSettings.user
                user.name = changedText
                AppSettings.user = user
                // Name and email edits announce themselves with their own actions; neither is
                // PROFILE_UPDATE_ACTION, so this activity's receiver does not react to them.
                sendBroadcast(Intent(AppConstants.NAME_UPDATE_ACTION))
            }
        })

        // Email
        val emailView = findViewById<EditText>(R.id.emailView)

        // A verified, non-empty email is locked; an unverified or empty one stays editable so the
        // user can enter an address that passes update_profile's format check.
        if (AppSettings.user.email.length > 0 && AppSettings.user.email_verified == true) {
            emailView.setEnabled(false);
        } else {
            emailView.setEnabled(true);
        }

        emailView.setText(AppSettings.user.email)
        emailView.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {
                var user = AppSettings.user
                user.email = changedText
                AppSettings.user = user
                sendBroadcast(Intent(AppConstants.EMAIL_UPDATE_ACTION))
            }
        })

        // Mobile
        val mobileView = findViewById<EditText>(R.id.mobileView)
        // The mobile number, business URL, kids, kids age and pet type fields below follow the
        // same read-change-assign pattern but send no broadcast.
        mobileView.setText(AppSettings.user.mobileNo)
        mobileView.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {
                var user = AppSettings.user
                user.mobileNo = changedText
                AppSettings.user = user

            }
        })


        // business_url
        val businessUrlView = findViewById<EditText>(R.id.businessurlView)
        businessUrlView.setText(AppSettings.user.business_url)
        businessUrlView.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {

                var user = AppSettings.user
                user.business_url = changedText
                AppSettings.user = user

            }
        })


        // kids
        val kidsView = findViewById<EditText>(R.id.kidsView)
        kidsView.setText(AppSettings.user.kids)
        kidsView.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {

                var user = AppSettings.user
                user.kids = changedText
                AppSettings.user = user

            }
        })
        // kids age
        val kidsAgeView = findViewById<EditText>(R.id.kidsageView)
        kidsAgeView.setText(AppSettings.user.kids_age)
        kidsAgeView.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {

                var user = AppSettings.user
                user.kids_age = changedText
                AppSettings.user = user

            }
        })

        // pet Type
        val petTypeView = findViewById<EditText>(R.id.pettypeView)
        petTypeView.setText(AppSettings.user.pet_type)
        petTypeView.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {

                var user = AppSettings.user
                user.pet_type = changedText
                AppSettings.user = user

            }
        })


        // DOB
        var year = 1950
        // Fallback year, month and day the picker opens on when no birth date is stored; the month
        // is 1-based like the stored string.
        var month = 1
        var day = 1
        val dobView = findViewById<TextView>(R.id.dobView)
        val dob = AppSettings.user.dateOfBirth
        // Expects three hyphen-separated parts, read as year, 1-based month and day, in that
        // order.
        if (dob != null && !dob.isEmpty()) {
            val date = dob.split("-".toRegex()).toTypedArray()
            year = date[0].toInt()
            month = date[1].toInt()
            day = date[2].toInt()
            // An all-zero stored date parses to year 0; replacing the year keeps the picker from
            // opening at year 0.
            if (year == 0) year = 2021
        }
        // A missing, blank or all-zero value shows the tap prompt instead of the raw string.
        dobView.text = if (dob == null || dob.isBlank() || dob.contains("0000")) getString(R.string.tap_dob) else dob
        dobView.setOnClickListener {
            val calendar = Calendar.getInstance()
            val today = Calendar.getInstance()
            // Picker months are 0-based, so one is added; parts are not zero-padded, so month
            // index 2 and day 5 give year-3-5.
            val dateListener = DatePickerDialog.OnDateSetListener { _, chosenYear, chosenMonth, chosenDay ->
                val date = "$chosenYear-${chosenMonth + 1}-$chosenDay"
                dobView.text = date
                val user = AppSettings.user
                user.dateOfBirth = date
                AppSettings.user = user
            }
            // The stored month is 1-based, the picker expects a 0-based month
            val dateDialog = DatePickerDialog(activity, dateListener, year, month - 1, day)
            // minDate is today's month and day 70 years back; adding 52 afterwards moves the same
            // calendar to 18 years back for maxDate, so with current year Y the range runs from
            // Y-70 to Y-18.
            calendar[Calendar.YEAR] = calendar[Calendar.YEAR] - 70
            dateDialog.datePicker.layoutMode = 1
            dateDialog.datePicker.minDate = calendar.timeInMillis
            calendar[Calendar.YEAR] = calendar[Calendar.YEAR] + 52
            dateDialog.datePicker.maxDate = calendar.timeInMillis
            dateDialog.show()
        }



        // Occupation
        val occupationSpinner = findViewById<Spinner>(R.id.occupationView)
        // Every spinner on this screen except monthly income treats position 0 as nothing chosen.
        val occupations = AppSettings.getOccupationList()
        val occupationSpinnerArrayAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, occupations)
        occupationSpinner.adapter = occupationSpinnerArrayAdapter
        val occupation = AppSettings.user.occupation
        if (occupation != null && !occupation.isBlank()) {
            // Preselection is an exact string match, so the stored value must equal a list entry
            // to be shown.
            val position = occupations.indexOf(occupation)
            occupationSpinner.setSelection(position)
        }
        occupationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var user = AppSettings.user
                user.occupation = occupations[position]
                // Position 0 is the prompt entry, stored as an empty string so update_profile's
                // blank check rejects it.
                if (position == 0) user.occupation = ""
                AppSettings.user = user
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Gender
        val genderSpinner = findViewById<Spinner>(R.id.genderSpinnerView)
        // Gender, race and industry below repeat the occupation pattern: exact-match preselection
        // and the prompt at 0 stored as empty.
        val genders = AppSettings.getGendersList()
        val genderSpinnerArrayAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, genders)
        genderSpinner.adapter = genderSpinnerArrayAdapter
        val gender = AppSettings.user.gender
        if (gender != null && !gender.isBlank()) {
            val position = genders.indexOf(gender)
            genderSpinner.setSelection(position)
        }
        genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var user = AppSettings.user
                user.gender = genders[position]
                if (position == 0) user.gender = ""
                AppSettings.user = user
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Language
        val languageSpinner = findViewById<Spinner>(R.id.languageSpinnerView)
        // Languages are stored as these display strings; the first entry is the localized prompt.
        val languages = listOf(getString(R.string.select_language), "English", "Malay (Bahasa Melayu)", "Chinese (中文)")
        val languageSpinnerArrayAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, languages)
        languageSpinner.adapter = languageSpinnerArrayAdapter
        val language = AppSettings.user.language
        if (language != null && !language.isBlank()) {
            val position = languages.indexOf(language)
            languageSpinner.setSelection(position)
        }
        languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var user = AppSettings.user
                user.language = languages[position]
                if (position == 0) user.language = ""
                AppSettings.user = user
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Race
        val raceSpinner = findViewById<Spinner>(R.id.raceSpinnerView)
        val races = AppSettings.getRacesList()
        val raceSpinnerArrayAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, races)
        raceSpinner.adapter = raceSpinnerArrayAdapter
        val race = AppSettings.user.race
        if (race != null && !race.isBlank()) {
            val position = races.indexOf(race)
            raceSpinner.setSelection(position)
        }
        raceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {


                var user = AppSettings.user
                user.race = races[position]
                if (position == 0) user.race = ""
                AppSettings.user = user

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }


        // Industry
        val industrySpinner = findViewById<Spinner>(R.id.industrySpinnerView)
        val industries = AppSettings.getIndustriesList()
        val industrySpinnerArrayAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, industries)
        industrySpinner.adapter = industrySpinnerArrayAdapter
        val industry = AppSettings.user.business_industry
        if (industry != null && !industry.isBlank()) {
            val position = industries.indexOf(industry)
            industrySpinner.setSelection(position)
        }
        industrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var user = AppSettings.user
                user.business_industry = industries[position]
                if (position == 0) user.business_industry = ""
                AppSettings.user = user
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // State
        val stateSpinner = findViewById<Spinner>(R.id.stateSpinnerView)
        val stateView = findViewById<TextInputLayout>(R.id.stateContainer)
        val stateViewSpinner = findViewById<LinearLayout>(R.id.stateSpinnerViewContainer)
        // Index 0 is the prompt and maps to an empty state in the listener below.
        val states = listOf("Select State", "Johor", "Kedah", "Kelantan", "Kuala Lumpur", "Melaka", "Negeri Sembilan", "Pahang", "Penang", "Perak", "Perlis", "Sabah", "Sarawak", "Selangor", "Terengganu")
        val stateSpinnerArrayAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, states)
        stateSpinner.adapter = stateSpinnerArrayAdapter
        val state = AppSettings.user.state
        if (state != null && !state.isBlank()) {
            val position = states.indexOf(state)
            stateSpinner.setSelection(position)
        }

        stateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var user = AppSettings.user
                user.state = states[position]
                if (position == 0) user.state = ""
                AppSettings.user = user
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }


        // Free-text state for countries other than Malaysia; it writes the same user.state field
        // as the spinner, so whichever control is visible decides the saved value.
        val stateViewName = findViewById<EditText>(R.id.stateView)
        stateViewName.setText(AppSettings.user.state)
        stateViewName.addTextChangedListener(object : TextChangeListener() {
            override fun changedText(changedText: String) {
                var user = AppSettings.user
                user.state = changedText
                AppSettings.user = user
            }
        })

        // Malaysia picks the state from a list, other countries type it in
        if (AppSettings.user.country.equals("Malaysia")) {
            stateView.visibility = View.GONE
            stateViewSpinner.visibility = View.VISIBLE
        } else {
            stateView.visibility = View.VISIBLE
            stateViewSpinner.visibility = View.GONE
        }



        // Country
        val countryNameView = findViewById<EditText>(R.id.countryNameView)
        countryNameView.setText(AppSettings.user.country)
        // Picking a country resets the state, since one chosen for the old country would not fit
        // the new one: clearing the text field fires its watcher, which writes an empty state, the
        // spinner goes back to its prompt, and the list-or-text visibility switch is redone for
        // the new country.
        countryNameView.setOnClickListener { SelectCountryCodeDialog(this@PersonalInfoActivity, { countryCode, countryName ->
            countryNameView.setText(countryName)
            var user = AppSettings.user
            user.country = countryName
            AppSettings.user = user
            stateViewName.setText("")
            stateSpinner.setSelection(0)
            user.state=""
            if(AppSettings.user.country.equals("Malaysia")){
                stateView.visibility = View.GONE
                stateViewSpinner.visibility=View.VISIBLE

            }else{
                stateView.visibility = View.VISIBLE
                stateViewSpinner.visibility=View.GONE
            }
        })
            .show()
        }

        // Monthly income
        val monthlyIncomeSpinner = findViewById<Spinner>(R.id.monthlyIncomeSpinnerView)
        val monthlyIncomes = AppSettings.getIncomesList()
        val monthlyIncomeSpinnerArrayAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, monthlyIncomes)
        monthlyIncomeSpinner.adapter = monthlyIncomeSpinnerArrayAdapter
        val monthlyIncome = AppSettings.user.monthlyIncome
        if (monthlyIncome != null && !monthlyIncome.isBlank()) {
            val position = monthlyIncomes.indexOf(monthlyIncome)
            monthlyIncomeSpinner.setSelection(position)
        }

        // Unlike the other spinners, the prompt text is stored as is; update_profile therefore
        // also checks that the selected position is not 0.
        monthlyIncomeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var user = AppSettings.user
                user.monthlyIncome = monthlyIncomes[position]
                AppSettings.user = user
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }


        // Has credit Card
        val hasCreditCardView = findViewById<CheckBox>(R.id.hasCreditCard)
        // A null flag shows as unchecked; the same default applies to the other checkboxes below.
        hasCreditCardView.isChecked = AppSettings.user.hasCreditCard ?: false
        hasCreditCardView.setOnCheckedChangeListener { buttonView, isChecked ->
            var user = AppSettings.user
            user.hasCreditCard = isChecked
            AppSettings.user = user

        }

        // Has Business
        val hasBusinessView = findViewById<CheckBox>(R.id.hasBusiness)
        hasBusinessView.isChecked = AppSettings.user.hasBusiness ?: false
        hasBusinessView.setOnCheckedChangeListener { buttonView, isChecked ->
            var user = AppSettings.user
            user.hasBusiness = isChecked
            AppSettings.user = user

            // Turning business off hides the industry and URL fields and wipes both values;
            // clearing the URL text also fires its watcher, which stores the empty URL again.
            if (AppSettings.user.hasBusiness!!) {
                findViewById<LinearLayout>(R.id.industry_layout).visibility = View.VISIBLE
                findViewById<TextInputLayout>(R.id.businessurlViewContainer).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.industry_layout).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.businessurlViewContainer).visibility = View.GONE
                AppSettings.user.business_industry = "";
                AppSettings.user.business_url = ""
                businessUrlView.setText("")
                industrySpinner.setSelection(0)
            }
        }
        // Applies the same show-or-hide and clearing once while the form is filled, so a stored
        // profile without a business does not keep leftover industry or URL values.
        if (AppSettings.user.hasBusiness!!) {
            findViewById<LinearLayout>(R.id.industry_layout).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.businessurlViewContainer).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.industry_layout).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.businessurlViewContainer).visibility = View.GONE
            AppSettings.user.business_industry = "";
            AppSettings.user.business_url = ""
            businessUrlView.setText("")
            industrySpinner.setSelection(0)
        }


        // Has Pet
        val hasPetView = findViewById<CheckBox>(R.id.hasPet)
        hasPetView.isChecked = AppSettings.user.pet ?: false
        hasPetView.setOnCheckedChangeListener { buttonView, isChecked ->
            var user = AppSettings.user
            user.pet = isChecked
            AppSettings.user = user
            // Unchecking pet hides the pet type field and clears it in both the model and the
            // view; the same rule is applied again on load below.
            if (AppSettings.user.pet!!) {
                findViewById<TextInputLayout>(R.id.pettypeViewContainer).visibility = View.VISIBLE
            } else {
                findViewById<TextInputLayout>(R.id.pettypeViewContainer).visibility = View.GONE
                AppSettings.user.pet_type = "";
                petTypeView.setText("")
            }
        }

        if (AppSettings.user.pet!!) {
            findViewById<TextInputLayout>(R.id.pettypeViewContainer).visibility = View.VISIBLE
        } else {
            findViewById<TextInputLayout>(R.id.pettypeViewContainer).visibility = View.GONE
            AppSettings.user.pet_type = "";
            petTypeView.setText("")
        }


        // Has House
        val hasHouseView = findViewById<CheckBox>(R.id.hasHouse)
        hasHouseView.isChecked = AppSettings.user.hasHouse ?: false
        hasHouseView.setOnCheckedChangeListener { buttonView, isChecked ->
            var user = AppSettings.user
            user.hasHouse = isChecked
            AppSettings.user = user

        }

        // Has Car
        val hasCarView = findViewById<CheckBox>(R.id.hasCar)
        hasCarView.isChecked = AppSettings.user.hasCar ?: false
        hasCarView.setOnCheckedChangeListener { buttonView, isChecked ->

            var user = AppSettings.user
            user.hasCar = isChecked
            AppSettings.user = user
        }

        // Has Bike
        val hasBikeView = findViewById<CheckBox>(R.id.hasBike)
        hasBikeView.isChecked = AppSettings.user.hasBike ?: false
        hasBikeView.setOnCheckedChangeListener { buttonView, isChecked ->

            var user = AppSettings.user
            user.hasBike = isChecked
            AppSettings.user = user
        }

        // Has Insurance
        val hasInsuranceView = findViewById<CheckBox>(R.id.hasInsurance)
        hasInsuranceView.isChecked = AppSettings.user.hasInsurance ?: false
        hasInsuranceView.setOnCheckedChangeListener { buttonView, isChecked ->

            var user = AppSettings.user
            user.hasInsurance = isChecked
            AppSettings.user = user
        }

        // Has Parent
        val hasParentView = findViewById<CheckBox>(R.id.hasParent)
        hasParentView.isChecked = AppSettings.user.hasParent ?: false
        hasParentView.setOnCheckedChangeListener { buttonView, isChecked ->

            var user = AppSettings.user
            user.hasParent = isChecked
            AppSettings.user = user


            // The parent flag controls the kids and kids-age fields; unchecking wipes both in the
            // model and in the views.
            if (AppSettings.user.hasParent!!) {
                findViewById<TextInputLayout>(R.id.kidsageViewContainer).visibility = View.VISIBLE
                findViewById<TextInputLayout>(R.id.kidsViewContainer).visibility = View.VISIBLE
            } else {
                findViewById<TextInputLayout>(R.id.kidsageViewContainer).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.kidsViewContainer).visibility = View.GONE
                AppSettings.user.kids = ""
                AppSettings.user.kids_age = ""
                kidsView.setText("")
                kidsAgeView.setText("")
            }

        }

        // Repeats the parent rule for the stored flag while the form is filled.
        if (AppSettings.user.hasParent!!) {
            findViewById<TextInputLayout>(R.id.kidsageViewContainer).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.kidsViewContainer).visibility = View.VISIBLE
        } else {
            findViewById<TextInputLayout>(R.id.kidsageViewContainer).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.kidsViewContainer).visibility = View.GONE
            AppSettings.user.kids = ""
            AppSettings.user.kids_age = ""
            kidsView.setText("")
            kidsAgeView.setText("")
        }

    }

    /**
     * Validates AppSettings.user in a fixed order and stops at the first failure with a single
     * toast, so the user sees one error at a time. Required fields come first: name, email format,
     * country, income, birth date, race, occupation, language, gender, and a state only for
     * Malaysia. Next come the flag-dependent fields: business URL and industry when hasBusiness is
     * set, kids and kids age when hasParent is set, and pet type when pet is set. Only when every
     * check passes is clickToPost called.
     */
    private fun update_profile() {
        Log.d("update_profile", "update_profile");
        val user = AppSettings.user
        if (user.name!!.isBlank()) {
            showToast(getString(R.string.error_name))
            return
        }else if(user.email.isBlank()
                    || !Patterns.EMAIL_ADDRESS.matcher(user.email).matches()) {
                showToast(getString(R.string.error_email))
                return
        } else if(user.country!!.isBlank()) {
            showToast(getString(R.string.error_country))
            return
        } else if(user.monthlyIncome!!.isBlank()||user.monthlyIncome!! == "N/A") {
            showToast(getString(R.string.error_income))
            return
        } else if(findViewById<Spinner>(R.id.monthlyIncomeSpinnerView).selectedItemPosition==0) {
                showToast(getString(R.string.error_income))
                return
        } else if(user.dateOfBirth!!.isBlank()||user.dateOfBirth!! == "0000-00-00") {
            showToast(getString(R.string.error_dob))
            return
        } else if(user.race!!.isBlank()){
            showToast(getString(R.string.race))
            return
        }
        else if(user.occupation!!.isBlank()){
            showToast(getString(R.string.error_occupation))
            return
        }
        else if(user.language!!.isBlank()){
            showToast(getString(R.string.error_language))
            return
        }
        else if(user.gender!!.isBlank()){
            showToast(getString(R.string.error_gender))

            return
        }else if(user.state!!.isBlank() && user.country!! == "Malaysia" ){
            showToast(getString(R.string.error_state))
           return
       }
        // Flag-dependent checks run only after every required field has passed.
        if (user.hasBusiness!!) {
                Log.d("marlo", "inside has business");
                // The URL must be non-blank and match Android's web URL pattern.
                if (user.business_url!!.isBlank() || !Patterns.WEB_URL.matcher(user.business_url).matches()) {
                    showToast(getString(R.string.error_businessurl))
                    return
                } else if (user.business_industry!!.isBlank()) {
                    showToast(getString(R.string.error_industry))
                    return
                }
        }
        // Kids and kids age are required only when hasParent is set.
        if (user.hasParent!!) {
            Log.d("marlo", "inside has parent");

            Log.d("marlo", user.hasParent!!.toString() + " - " + user.kids!!.toString() + " - " + user.kids_age!!.toString());
            if (user.kids!!.isBlank()) {
                    showToast(getString(R.string.error_kids))
                    return
                }else if (user.kids_age!!.isBlank()) {
                    showToast(getString(R.string.error_kidsage))
                    return
                }
            }
        // Pet type is required only when the pet box is checked.
        if (user.pet!!) {
            Log.d("marlo", "inside pet");
            if (user.pet_type!!.isBlank()) {
                    showToast(getString(R.string.error_pettype))
                    return
                }

            }
        Log.d("marlo", "OK");
        if (user.hasParent!!) {
                Log.d("marlo", "LOL 2");
            }
        Log.d("marlo", user.pet!!.toString()+" - "+ user.pet_type!!.toString());
        Log.d("marlo", user.hasParent!!.toString()+" - "+ user.kids!!.toString()+" - "+ user.kids_age!!.toString());
        // Reached only when no check above returned.
        clickToPost(user)
        }

        /**
         * Posts the whole user record with every nullable field forced non-null, and shows a
         * progress bar until the callback runs. On a success callback it logs a profile-completed
         * event to both analytics loggers before reading the server's answer, so the events are
         * sent whatever success value comes back.
         */
        private fun clickToPost(user: User) {
            showProgressBar()
            // Created before the call so the callback can log through it.
            val events = AppEventsLogger.newLogger(this)
            API.api?.postProfile(activity,
                    user.mobileNo!!, user.countryCode!!,
                    user.name, user.email, user.dateOfBirth!!,
                    user.occupation!!, user.race!!, user.gender!!, user.language!!,
                    user.country!!, user.state!!, user.monthlyIncome!!, user.hasCreditCard!!,
                    user.hasHouse!!, user.hasCar!!, user.hasBike!!, user.hasInsurance!!,
                    user.hasBusiness!!, user.hasParent!!, user.pet!!, user.business_url!!
                    , user.business_industry!!, user.pet_type!!, user.kids!!, user.kids_age!!,
                    object : SimpleAPICallback() {
                        override fun successOnMain(response: JsonElement) {
                            hideProgressBar()
                            val json = response.asJsonObject
                            val param = Bundle()
                            param.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1)
                            events.logEvent("Profile Completed", param)

                            var firebaseAnalytics: FirebaseAnalytics
                            firebaseAnalytics = FirebaseAnalytics.getInstance(this@PersonalInfoActivity)
                            val bundle = Bundle()
                            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                            firebaseAnalytics.logEvent("save_profile", bundle)

                            // A success value of 0 is treated as failure: the server's message is
                            // shown and the form stays open for correction. Any other value shows
                            // the message, clears the open-screen flag and closes the screen.
                            if (json["success"].asInt == 0) {
                                showToast(json["msg"].asString)
                            } else {
                                showToast(json["msg"].asString)
                                AppConstants.profile_already_open=false;
                                finish()

                            }
                        }
                        // Hides the progress bar; a null response first gets a generic error
                        // toast.
                        override fun completeOnMain(response: JsonElement?) {
                            if(response == null) showToast("Unknown error occurred, please try again")
                            hideProgressBar()
                        }
                    }
            )
        }


    /**
     * Unregisters the receiver from onCreate and clears the open-screen flag before the base class
     * tears down.
     */
    override fun onDestroy() {
        unregisterReceiver(receiver)
        AppConstants.profile_already_open=false;
        super.onDestroy()
    }

    /**
     * Adapts TextWatcher to a single callback that fires after each edit with the full current
     * text, turning a null Editable into an empty string; the before-change and on-change hooks
     * are left empty.
     */
    abstract inner class TextChangeListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val changedText = s?.toString() ?: ""
            changedText(changedText)
        }

        abstract fun changedText(changedText: String)
    }


}
