/*
 * Checks the refer screens for a registered user whose referral code is set in @Before. The copy
 * button shows the code, puts it on the clipboard and answers with a toast that has its own view.
 * Share, on both ReferActivity and ReferActivityTwo, starts a chooser that wraps an ACTION_SEND
 * whose text carries the code.
 */
package com.valbetro.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.valbetro.app.activities.*
import com.valbetro.app.models.User
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReferTest {
    @Before
    fun registeredUser() {
        // Set before any screen is built, since the copy button already shows the code right after
        // setup().
        AppSettings.setRegistered(true)
        AppSettings.user = User("Siti Aminah", "siti@mail.example").apply { referral_code = "VBQ7K2PX" }
    }

    @Test
    fun copyPutsTheCodeOnTheClipboardWithTheCustomToast() {
        val screen = Robolectric.buildActivity(ReferActivity::class.java).setup().get()
        val copy = screen.findViewById<TextView>(R.id.btnCopy)
        assertEquals("VBQ7K2PX", copy.text.toString())

        copy.performClick()
        val clipboard = screen.getSystemService(ClipboardManager::class.java)
        assertEquals("VBQ7K2PX", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // This toast has a custom view, so its text is read from R.id.text inside that view rather
        // than from the toast's plain text.
        val toastText = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()
        assertTrue(toastText, toastText.contains("VBQ7K2PX"))
    }

    @Test
    fun shareOffersTheCodeThroughAChooser() {
        // Both refer screens are run through the same checks, each building its own activity.
        for (cls in listOf(ReferActivity::class.java, ReferActivityTwo::class.java)) {
            val screen: Activity = Robolectric.buildActivity(cls).setup().get()
            screen.findViewById<View>(R.id.btnShare).performClick()

            val chooser = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The expected text contains a typographic apostrophe and a trailing space, so only
            // that exact character and spacing match. The class name is the failure message, so a
            // failure names the screen.
            assertTrue(cls.simpleName, send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Here’s my code VBQ7K2PX "))
        }
    }
}
