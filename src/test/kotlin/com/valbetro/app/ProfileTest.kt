/*
 * Tests PersonalInfoActivity's checks and save, and the prompts MainActivity shows about the
 * profile. registered builds WelcomeActivity before registering, so the option lists the checks
 * use are stored. complete fills every field the save requires. The tests walk the form through
 * each check in order, cover the fields that depend on checkboxes, confirm a full save reaches the
 * server's get_profile, and show MainActivity opening the profile, or switching to the Account
 * tab, about one second after loading.
 */
package com.valbetro.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import com.valbetro.app.TestSupport.saveSays
import com.valbetro.app.TestSupport.type
import com.valbetro.app.activities.*
import com.valbetro.app.models.User
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    /** Registered on the server and in AppSettings, with WelcomeActivity's option lists. */
    private fun registered(mobile: String): User {
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        return TestSupport.registerUser(mobile)
    }

    private fun complete(user: User) {
        // Assigning through AppSettings.user stores the completed user, so the screen opened
        // afterwards reads these values.
        AppSettings.user = user.apply {
            name = "Siti Aminah"; email = "siti@mail.example"; country = "Malaysia"; state = "Selangor"
            monthlyIncome = "Below RM2,000"; dateOfBirth = "1990-5-17"; race = "Malay"; occupation = "Student"
            language = "English"; gender = "Female"; hasCreditCard = true
        }
    }

    private fun openProfile() = Robolectric.buildActivity(PersonalInfoActivity::class.java).setup().get()
    /**
     * Positions count in the order the option lists were stored, so 0 is the first entry, which
     * for incomes is "N/A".
     */
    private fun PersonalInfoActivity.pick(id: Int, position: Int) = findViewById<Spinner>(id).setSelection(position)
    private fun PersonalInfoActivity.tick(id: Int) = findViewById<CheckBox>(id).performClick()
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun editsAreSavedAndTheFirstFailingCheckNamed() {
        registered("188720002")
        val screen = openProfile()
        // Filled through the views in the checks' order, each save names the next missing field.
        screen.saveSays(R.string.error_name)
        screen.type(R.id.nameView, "Siti Aminah")
        // Typing writes through to AppSettings.user at once, before any save.
        assertEquals("Siti Aminah", AppSettings.user.name)
        screen.saveSays(R.string.error_email)
        screen.type(R.id.emailView, "siti@")
        // An address with nothing after "@" still fails the email check.
        screen.saveSays(R.string.error_email)
        screen.type(R.id.emailView, "siti@mail.example")
        screen.saveSays(R.string.error_country)
        // Country is set directly in AppSettings rather than through a view, and the screen's next
        // save reads it from there.
        AppSettings.user = AppSettings.user.apply { country = "Malaysia" }
        screen.saveSays(R.string.error_income)
        screen.pick(R.id.monthlyIncomeSpinnerView, 0) // "N/A"
        // "N/A" counts as no income chosen.
        screen.saveSays(R.string.error_income)
        screen.pick(R.id.monthlyIncomeSpinnerView, 1)
        screen.saveSays(R.string.error_dob)
        screen.findViewById<View>(R.id.dobView).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 17) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the dialog's date listener update the screen before the next save.
        shadowOf(Looper.getMainLooper()).idle()
        // The race check reports the plain race string rather than an error_ string.
        screen.saveSays(R.string.race)
        screen.pick(R.id.raceSpinnerView, 1)
        screen.saveSays(R.string.error_occupation)
        screen.pick(R.id.occupationView, 1)
        screen.saveSays(R.string.error_language)
        screen.pick(R.id.languageSpinnerView, 1)
        screen.saveSays(R.string.error_gender)
        screen.pick(R.id.genderSpinnerView, 1)
        // State is checked last, so it is the only field still missing when the walk ends.
        screen.saveSays(R.string.error_state)
    }

    @Test
    fun checkedDetailsAskForTheirFields() {
        complete(registered("188720003"))
        val screen = openProfile()
        screen.tick(R.id.hasBusiness)
        // Ticking hasBusiness makes a business URL required, and text that is not a URL is
        // rejected too.
        screen.saveSays(R.string.error_businessurl)
        screen.type(R.id.businessurlView, "not a site")
        screen.saveSays(R.string.error_businessurl)
        screen.type(R.id.businessurlView, "https://siti.example")
        screen.saveSays(R.string.error_industry)
        screen.pick(R.id.industrySpinnerView, 1)
        screen.tick(R.id.hasParent)
        // Ticking hasParent asks first for the number of kids, then for their ages.
        screen.saveSays(R.string.error_kids)
        screen.type(R.id.kidsView, "2")
        screen.saveSays(R.string.error_kidsage)
        screen.type(R.id.kidsageView, "3, 5")
        screen.tick(R.id.hasPet)
        // Ticking hasPet asks for the pet type.
        screen.saveSays(R.string.error_pettype)
    }

    @Test
    fun completeProfileIsPostedAndTheScreenClosed() {
        val user = registered("188720004")
        complete(user)
        val screen = openProfile()
        screen.findViewById<View>(R.id.saveButton).performClick()

        TestSupport.waitFor { screen.isFinishing }
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast())
        val profile = TestSupport.post("get_profile", "device_token" to AppSettings.deviceToken,
            "mobile_number" to user.mobileNo!!, "country_code" to user.countryCode!!)
        // credit_card is "1" because complete sets hasCreditCard. business is "0" because it is
        // left unset. The date is sent unpadded, as "1990-5-17".
        assertEquals(listOf("Siti Aminah", "siti@mail.example", "1990-5-17", "Student", "Selangor", "Below RM2,000", "1", "0"),
            listOf("name", "email", "dob", "occupation", "state", "monthly_income", "credit_card", "business").map { profile[it].asString })
    }

    @Test
    fun mainActivityOpensTheProfileWhileIncomplete() {
        registered("188720005")
        // The flag is cleared so the prompt is not taken as already shown.
        AppConstants.profile_already_open = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A filled referral_code shows that the profile load has finished, and the prompt has
        // still not opened at that point.
        TestSupport.waitFor { !AppSettings.user.referral_code.isNullOrEmpty() }
        assertFalse(started(main).contains(PersonalInfoActivity::class.java.name))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After one second of looper time, PersonalInfoActivity has been started and the
        // review_profile toast shown.
        assertTrue(started(main).contains(PersonalInfoActivity::class.java.name))
        assertTrue(ShadowToast.showedToast(string(R.string.review_profile)))
    }

    @Test
    fun mainActivityShowsTheAccountTabWhileTheEmailIsUnverified() {
        complete(registered("188720006"))
        val screen = openProfile()
        screen.findViewById<View>(R.id.saveButton).performClick()
        TestSupport.waitFor { screen.isFinishing }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        TestSupport.waitFor { !AppSettings.user.referral_code.isNullOrEmpty() }
        // The saved profile is complete but its email is unverified, so the screen starts on Home
        // and moves to Account one second later.
        assertEquals("Home", main.findViewById<TextView>(R.id.title).text.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Account", main.findViewById<TextView>(R.id.title).text.toString())
        // The email label carries "(Not Verified)".
        assertEquals("siti@mail.example (Not Verified)", main.findViewById<TextView>(R.id.userEmailView).text.toString())

        // Behind a partner app's detail, an install refreshes the stopped screen and the reminder fires.
        main.findViewById<View>(R.id.llHome).performClick()
        controller.pause().stop()
        // The broadcast reaches the stopped screen. The loop below idles one more second on each
        // check until the Account title comes back.
        main.sendBroadcast(Intent(AppConstants.PACKAGE_CHANGE_ACTION))
        TestSupport.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            main.findViewById<TextView>(R.id.title).text.toString() == "Account"
        }
        controller.restart().resume()
        // Adapter item 2, the Account tab, is visible, and item 0, Home, is hidden.
        assertTrue(main.adapter.getItem(2).isVisible)
        assertTrue(main.adapter.getItem(0).isHidden)
    }

    private fun started(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
}
