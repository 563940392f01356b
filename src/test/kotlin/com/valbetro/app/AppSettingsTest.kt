/*
 * Checks how AppSettings keeps the user and option lists, and when profileNotCompleted() reports
 * true. The round-trip test sets every User field except name and email by reflection, so a field
 * added to User is covered without editing the test. The profile test builds WelcomeActivity
 * first, because that screen stores the option lists the check compares values against. Each case
 * starts from one complete baseline user and changes only what the case is about.
 */
package com.valbetro.app

import com.valbetro.app.activities.WelcomeActivity
import com.valbetro.app.models.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {

    @Test
    fun userRoundTripKeepsEveryField() {
        val user = User("Siti Aminah", "siti@mail.example")
        // Every other field gets a value of its own: text naming the field, booleans alternating.
        val fields = User::class.java.declaredFields.filter { it.name != "name" && it.name != "email" }
        fields.forEachIndexed { i, field ->
            field.isAccessible = true
            // Fields whose type is the boxed java.lang.Boolean class get i % 2 == 0, so the field
            // at index 0 gets true and the one at index 1 gets false. Every other field gets a
            // string that names it, so two fields never share a value.
            field.set(user, if (field.type == java.lang.Boolean::class.java) i % 2 == 0 else "value of ${field.name}")
        }
        AppSettings.user = user

        val back = AppSettings.user
        // Name and email come from the constructor rather than the reflective loop, so they are
        // checked here as one pair.
        assertEquals("Siti Aminah" to "siti@mail.example", back.name to back.email)
        // The field name is the assertion message, so a failure names the field that did not come
        // back.
        fields.forEach { assertEquals(it.name, it.get(user), it.get(back)) }
    }

    @Test
    fun listsJoinAndSplitBack() {
        AppSettings.setAppsList(listOf("a", "b", "c"))
        assertEquals(listOf("a", "b", "c"), AppSettings.getAppsList())

        // Option lists are joined with ";", so entries holding commas come back whole, each list under its own key.
        val options = listOf(
            AppSettings::setOccupationList to AppSettings::getOccupationList,
            AppSettings::setGendersList to AppSettings::getGendersList,
            AppSettings::setRacesList to AppSettings::getRacesList,
            AppSettings::setIndustriesList to AppSettings::getIndustriesList,
            AppSettings::setIncomesList to AppSettings::getIncomesList)
        // Each list gets a second entry that holds a comma and ends in its own index, #0 to #4, so
        // a getter that read another list's key would fail the check below.
        options.forEachIndexed { i, (set, _) -> set(listOf("N/A", "RM2,000 - RM3,999 #$i")) }
        options.forEachIndexed { i, (_, get) -> assertEquals(listOf("N/A", "RM2,000 - RM3,999 #$i"), get()) }

        // An empty list comes back as one empty entry, [""], not as an empty list, which is the
        // shape that splitting an empty joined string gives.
        AppSettings.setRacesList(emptyList())
        assertEquals(listOf(""), AppSettings.getRacesList())
    }

    @Test
    fun profileNotCompletedCases() {
        // Building WelcomeActivity stores the option lists, so values such as "Student" or "Malay"
        // count as known and values such as "Astronaut" do not.
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // Builds a complete baseline user and runs change last, so the case's assignments override
        // the baseline. It then stores the user and returns the check's result.
        fun notCompleted(change: User.() -> Unit): Boolean {
            AppSettings.user = User("Siti Aminah", "siti@mail.example").apply {
                mobileNo = "188720009"; country = "Malaysia"; state = "Selangor"; monthlyIncome = "Below RM2,000"
                dateOfBirth = "1990-5-17"; race = "Malay"; occupation = "Student"; language = "English"
                gender = "Female"; hasBusiness = false
                change()
            }
            return AppSettings.profileNotCompleted()
        }

        assertEquals(false, notCompleted { })
        assertEquals(true, notCompleted { occupation = "Astronaut" })
        assertEquals(true, notCompleted { race = "Martian" })
        // A name of only whitespace counts as missing.
        assertEquals(true, notCompleted { name = " " })
        assertEquals(true, notCompleted { monthlyIncome = "" })
        // With hasBusiness set, an empty business_url makes the profile incomplete, and a filled
        // one makes it complete (next case).
        assertEquals(true, notCompleted { hasBusiness = true; business_url = "" })
        assertEquals(false, notCompleted { hasBusiness = true; business_url = "https://siti.example" })
        // Date of birth bounds: 1949-12-31 and 2004-1-1 fail, while 1950-1-1 and 2003-12-31 pass.
        // Both end days are inside the accepted range.
        assertEquals(true, notCompleted { dateOfBirth = "1949-12-31" })
        assertEquals(true, notCompleted { dateOfBirth = "2004-1-1" })
        assertEquals(false, notCompleted { dateOfBirth = "1950-1-1" })
        assertEquals(false, notCompleted { dateOfBirth = "2003-12-31" })
    }
}
