/*
 * Robolectric tests of MainActivity on its own, with no gadget. They cover the bottom navigation
 * switching between Home and Settings, the log toggle, and the user list. A user named Sari is
 * already listed before the first add, which is why two adds give three users. Users are added and
 * renamed through the form dialog and activated or deleted from their cards. A name of one letter
 * is refused with a toast.
 */
package com.obmetor.kuditcompanion.ui

import android.view.View
import android.widget.LinearLayout
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.answerDialog
import com.obmetor.kuditcompanion.text
import com.obmetor.kuditcompanion.databinding.ItemUserBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startShowsHomeAndSwitchesToSettingsAndTheLog() {
        val home = activity.findViewById<View>(R.id.homeRefresh)
        val settings = activity.findViewById<View>(R.id.settingsContent)
        assertEquals(View.VISIBLE, home.visibility)
        assertEquals(View.GONE, settings.visibility)
        assertEquals("Belum terhubung", activity.text(R.id.statusText))
        // Before any connection the battery shows "-".
        assertEquals("-", activity.text(R.id.batteryText))

        // Selecting the Settings item must hide Home and show the settings content; selecting Home
        // reverses this.
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navSettings
        assertEquals(View.GONE, home.visibility)
        assertEquals(View.VISIBLE, settings.visibility)
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navHome
        assertEquals(View.VISIBLE, home.visibility)

        // Each press of the toggle must flip the log between shown and hidden.
        activity.findViewById<View>(R.id.logToggle).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logText).visibility)
        activity.findViewById<View>(R.id.logToggle).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logText).visibility)
    }

    @Test
    fun usersAreAddedRenamedActivatedAndDeleted() {
        activity.findViewById<View>(R.id.addUserButton).performClick()
        answerDialog("Budi")
        activity.findViewById<View>(R.id.addUserButton).performClick()
        answerDialog("Rina")
        assertEquals("3 user", activity.text(R.id.userCountText))
        assertEquals(listOf("Sari", "Budi", "Rina"), userCards().map { it.userNameText.text.toString() })

        userCards()[1].editUserButton.performClick()
        answerDialog("Budi Santoso")
        // After activation only Rina's card may show the active badge, and the header must name
        // her.
        userCards()[2].activateUserButton.performClick()
        assertEquals("User aktif: Rina", activity.text(R.id.activeUserNameText))
        assertEquals(View.VISIBLE, userCards()[2].userActiveBadge.visibility)
        assertEquals(View.GONE, userCards()[0].userActiveBadge.visibility)

        // Deleting the first card removes Sari and leaves the renamed Budi and Rina.
        userCards()[0].deleteUserButton.performClick()
        assertEquals(listOf("Budi Santoso", "Rina"), userCards().map { it.userNameText.text.toString() })
        assertEquals("2 user", activity.text(R.id.userCountText))
    }

    @Test
    fun aOneLetterNameIsRefusedWithItsMessage() {
        activity.findViewById<View>(R.id.addUserButton).performClick()
        // One letter falls below the two-character minimum in the message, so the count must stay
        // at 1.
        answerDialog("B")
        assertEquals("Nama harus terdiri dari 2 sampai 30 karakter", ShadowToast.getTextOfLatestToast())
        assertEquals("1 user", activity.text(R.id.userCountText))
    }

    private fun userCards() = activity.findViewById<LinearLayout>(R.id.usersContainer).let { container ->
        (0 until container.childCount).map { ItemUserBinding.bind(container.getChildAt(it)) }
    }
}
