/*
 * Robolectric tests drive MainActivity through the same "app_data" preferences that DataManager
 * reads. store commits keys and then idles the main looper, so the preference listeners and the
 * flow emissions run before each assertion. launch builds the activity and idles it, and the view
 * model's state is read through .value. The cases cover list ordering, the congrats count, the
 * reminder flags, the signed-in state and the error handling.
 */
package com.velrobex.yunocalendar.revamp.ui.main

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.velrobex.belgiumcalendar.R
import com.velrobex.yunocalendar.revamp.data.remote.MyClientRequestException
import com.velrobex.yunocalendar.revamp.data.remote.model.AuthenticationThrowable
import com.velrobex.yunocalendar.revamp.data.remote.model.YunoCalendarThrowable
import com.velrobex.yunocalendar.revamp.data.remote.model.exception.AuthorisationException
import com.velrobex.yunocalendar.revamp.ui.birthday.BirthdayUiState
import com.velrobex.yunocalendar.revamp.ui.birthday.BirthdayViewModel
import com.velrobex.yunocalendar.revamp.ui.birthday.TopBarUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper, so listener callbacks and coroutine resumptions
     * posted there finish first.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun store(edit: SharedPreferences.Editor.() -> Unit) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, unlike apply.
        app.getSharedPreferences("app_data", 0).edit().apply(edit).commit()
        idle()
    }

    /**
     * setup moves the activity through create, start and resume, so the EventBus registration and
     * the first collection have happened.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Throws ClassCastException if the state is still Loading.
     */
    private fun BirthdayViewModel.listState() = (birthdayUiState.value as BirthdayUiState.Success).listState

    @Test
    fun showsStoredBirthdaysInMonthAndDayOrder() {
        // The literal year 2000 keeps today's month and day, so Zed sorts by today's date.
        val today = SimpleDateFormat("2000-MM-dd", Locale.US).format(Date())
        store {
            // Bea's Jan 1 key is 1, Zed's is today's key, and Amy's unreadable date gets 999; if
            // today is Jan 1, the stable sort keeps Bea before Zed by name.
            putStringSet("birthdays", setOf("Zed|$today", "Amy|not a date", "Bea|2000-01-01"))
            putString("user_profile", "Amy")
            putLong("last_sync_time", 42L)
        }
        val activity = launch()
        assertEquals("Bea 2000-01-01\nZed $today\nAmy not a date", (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString())
        val state = activity.viewModel.listState()
        assertEquals(listOf("Amy", "Bea", "Zed"), state.firstList.map { it.name })
        assertTrue(state.isSignedIn)
        assertEquals(42L, state.timeInMillis)
        assertEquals(3, state.numberOfCongratsToday)
    }

    @Test
    fun congratsCountStepsBackFromTheFirstBirthdayAfterTheSelectedDate() {
        val viewModel = launch().viewModel
        // Mutates the Calendar inside selectedDate.value in place to June 15; each store below
        // then makes the birthday flow emit again.
        with(viewModel.selectedDate.value) { set(get(Calendar.YEAR), Calendar.JUNE, 15) }
        mapOf(
            listOf("07-01") to 0,
            listOf("03-01", "07-01") to 0,
            listOf("03-01", "04-01", "05-01", "07-01") to 1
        ).forEach { (dates, count) ->
            store { putStringSet("birthdays", dates.map { "$it|2000-$it" }.toSet()) }
            // With June 15 selected, the expected counts are 0, 0 and 1 for the three date lists.
            assertEquals(count, viewModel.listState().numberOfCongratsToday)
        }
    }

    @Test
    fun birthdayReminderIsEnabledOnlyWithAllThreeFlags() {
        val viewModel = launch().viewModel
        fun enabled() = (viewModel.topBarUiState.value as TopBarUiState.Success).isBirthdayReminderEnabled
        // Without "reminders_enabled" its flow gives null, and the reminder must still read as
        // disabled.
        store { putBoolean("reminder_enabled", true); putBoolean("reminder_birthdays", true) }
        assertFalse(enabled())
        store { putBoolean("reminders_enabled", true) }
        assertTrue(enabled())
        // Clearing any single flag disables the reminder; it is set back to true so that the next
        // pass starts with all three on.
        for (key in listOf("reminders_enabled", "reminder_enabled", "reminder_birthdays")) {
            store { putBoolean(key, false) }
            assertFalse(key, enabled())
            store { putBoolean(key, true) }
        }
    }

    @Test
    fun signedInStateAndLastSyncFollowTheStoredData() {
        val viewModel = launch().viewModel
        assertFalse(viewModel.isUserSignedIn.value)
        store { putString("user_profile", "Amy"); putLong("last_sync_time", 42L) }
        assertTrue(viewModel.isUserSignedIn.value)
        assertEquals(42L, viewModel.lastSyncTime.value)
    }

    @Test
    fun authenticationErrorSignsOutAndRetriesFromTheDialog() {
        // Signed in before launch, so signing out is observable.
        store { putString("user_profile", "Amy") }
        val viewModel = launch().viewModel
        var retried = false
        viewModel.handleError(AuthenticationThrowable("expired")) { retried = true }
        // Idle so the sign-out write and the dialog are processed before checking.
        idle()
        assertFalse(viewModel.isUserSignedIn.value)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("expired", shadowOf(dialog).message)
        // The click runs the positive-button listener, which calls the retry lambda.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(retried)
    }

    @Test
    fun handleErrorSignsOutOnlyForLogoutCodesAndShowsNetworkErrorsApart() {
        val viewModel = launch().viewModel
        val logout = app.getString(R.string.home_screen_logout_message)
        val network = app.getString(R.string.network_error_message)
        // Signs in again and resets the shadows before each case, so the latest toast and dialog
        // belong to this call; the expected toast encodes three outcomes: logout means signed out
        // with a dialog, network means still signed in with no dialog, and null means still signed
        // in with a dialog.
        fun check(e: Exception, toast: String?) {
            store { putString("user_profile", "Amy") }
            ShadowToast.reset()
            ShadowDialog.reset()
            viewModel.handleError(e) {}
            idle()
            assertEquals(toast != logout, viewModel.isUserSignedIn.value)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals(toast != network, ShadowDialog.getLatestDialog() != null)
        }
        check(YunoCalendarThrowable(7), logout)
        // Both MyClientRequestException cases have errorCode 0, so here the server code decides:
        // 12 logs out and 3 doesn't.
        check(MyClientRequestException(12, 0), logout)
        check(MyClientRequestException(3, 0), null)
        check(YunoCalendarThrowable(3), null)
        // Only the unresolved-host message is expected to get the network toast; "denied" gets a
        // dialog.
        check(AuthorisationException("Unable to resolve host example.org"), network)
        check(AuthorisationException("denied"), null)
    }
}
