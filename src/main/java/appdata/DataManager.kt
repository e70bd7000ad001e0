/*
 * Reads the app's state from the private "app_data" preferences and exposes each value as a cold
 * Flow built by prefsFlow. Each flow reads once when collected and rereads after any key change,
 * so its whole value is derived again even when an unrelated key changed. Birthday entries are
 * split at the last '|' into name and date. signOut removes only the user profile, and that makes
 * every getUserProfileFlow collector emit null.
 */
package appdata

import android.content.Context
import android.content.SharedPreferences
import birthdays.Birthday
import birthdays.BirthdayDates
import com.velrobex.belgiumcalendar.R
import com.velrobex.yunocalendar.revamp.data.remote.model.UserProfile
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.Calendar
import java.util.Locale

/**
 * The two flags come from separate keys; the third flag, "reminders_enabled", has its own flow.
 */
class ReminderSettings(val reminderEnabled: Boolean, val reminderBirthdays: Boolean)

/** The app's local data in its SharedPreferences; each flow emits again on every change. */
class DataManager(val context: Context) {

    private val prefs = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)

    /**
     * The first locale of the current configuration, so it follows the device language.
     */
    val locale: Locale
        get() = context.resources.configuration.locales[0]

    fun getUserProfileFlow(): Flow<UserProfile?> = prefsFlow { it.getString("user_profile", null)?.let(::UserProfile) }

    /** Null while the flag was never stored. */
    fun getRemindersEnabledFlow(): Flow<Boolean?> = prefsFlow {
        // getBoolean alone can't tell a stored false from a missing key, hence the contains check.
        if (it.contains("reminders_enabled")) it.getBoolean("reminders_enabled", false) else null
    }

    fun getReminderSettingsFlow(): Flow<ReminderSettings> = prefsFlow {
        // A missing key reads as false.
        ReminderSettings(it.getBoolean("reminder_enabled", false), it.getBoolean("reminder_birthdays", false))
    }

    /**
     * 0 means no sync time was ever stored.
     */
    fun getLastSyncTimeFlow(): Flow<Long> = prefsFlow { it.getLong("last_sync_time", 0L) }

    /** Birthdays stored as "name|yyyy-MM-dd": by name, and by month and day with unread dates last. */
    fun getBirthdaysFlow(query: String): Flow<Pair<List<Birthday>, List<Birthday>>> = prefsFlow { p ->
        val byName = p.getStringSet("birthdays", emptySet())!!
            .map { Birthday(it.substringBeforeLast('|'), it.substringAfterLast('|')) }
            .filter { it.name.contains(query, ignoreCase = true) }
            .sortedBy { it.name.lowercase() }
        // The key is 0-based month times 32 plus day, so Jan 1 is 1 and Dec 31 is 11*32+31=383; 32
        // exceeds any day, so months never overlap, and 999 puts unreadable dates after all of
        // them; the sort is stable, so ties keep name order.
        byName to byName.sortedBy { birthday ->
            BirthdayDates.toCalendar(birthday.date)?.let { it[Calendar.MONTH] * 32 + it[Calendar.DAY_OF_MONTH] } ?: 999
        }
    }

    suspend fun signOut() {
        // apply updates the in-memory values at once and notifies the change listeners, so the
        // open flows re-emit.
        prefs.edit().remove("user_profile").apply()
    }

    fun getNetworkErrorMessage(): String = context.getString(R.string.network_error_message)

    private fun <T> prefsFlow(read: (SharedPreferences) -> T): Flow<T> = callbackFlow {
        // The changed key is ignored and the value is read again; trySend doesn't suspend, as a
        // plain callback requires.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(read(prefs)) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Registering before this first send means a change made between the read and the
        // registration can't be missed.
        send(read(prefs))
        // Keeps the flow open until the collector cancels; SharedPreferences holds listeners only
        // weakly, so this block's reference keeps the listener alive meanwhile.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
