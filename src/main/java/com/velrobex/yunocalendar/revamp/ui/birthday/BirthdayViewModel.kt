/*
 * Turns data manager flows (user profile, reminder settings, last sync time, birthdays for a
 * search query) and local state (query, search mode, selected date) into eagerly shared top bar
 * and birthday list UI states. birthdayUiState rebuilds its inner pipeline on every query change,
 * counts birthdays up to the selected date and packs everything into a BirthdayListState.
 * handleError sends exceptions to the navigator, signing out for authentication failures and error
 * codes 7 and 12, and announcing logouts over EventBus.
 */
package com.velrobex.yunocalendar.revamp.ui.birthday

import androidx.lifecycle.viewModelScope
import appdata.DataManager
import base.BaseViewModel
import birthdays.BirthdayDates
import birthdays.BirthdayListState
import com.velrobex.belgiumcalendar.R
import com.velrobex.yunocalendar.eventbus.ShowLoginStateEvent
import com.velrobex.yunocalendar.eventbus.UpdateDrawerHeaderEvent
import com.velrobex.yunocalendar.revamp.data.remote.MyClientRequestException
import com.velrobex.yunocalendar.revamp.data.remote.model.AuthenticationThrowable
import com.velrobex.yunocalendar.revamp.data.remote.model.NetworkConnectionException
import com.velrobex.yunocalendar.revamp.data.remote.model.YunoCalendarThrowable
import com.velrobex.yunocalendar.revamp.data.remote.model.UserProfile
import com.velrobex.yunocalendar.revamp.data.remote.model.exception.AuthorisationException
import com.velrobex.yunocalendar.revamp.ui.main.MainNavigator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import tuple.Tuple2
import tuple.Tuple4
import tuples.withFifth
import tuples.withFourth
import tuples.withSixth
import tuples.withThird

import java.util.Calendar

class BirthdayViewModel(dataManager: DataManager) : BaseViewModel<MainNavigator>(dataManager) {

    /**
     * Signed in simply means the profile flow holds a non-null profile; Eagerly starts collecting
     * at construction, so the value reads false until the first profile arrives.
     */
    val isUserSignedIn: StateFlow<Boolean> = dataManager.getUserProfileFlow()
        .mapLatest { profile: UserProfile? -> profile != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Each new value restarts the birthday pipeline through flatMapLatest, which drops the
     * birthday flow of the previous query.
     */
    private val searchQuery = MutableStateFlow("")
    val searchQueryFlow = searchQuery.asStateFlow()

    private val searchActiveState = MutableStateFlow(false)
    val searchActive = searchActiveState.asStateFlow()

    /**
     * Holds the creation time including the clock time, and the count in birthdayUiState compares
     * parsed birthdays against this exact instant.
     */
    private val selectedDateState = MutableStateFlow(Calendar.getInstance())
    val selectedDate = selectedDateState.asStateFlow()

    private val isLoadingState = MutableStateFlow(false)
    val isLoading = isLoadingState.asStateFlow()

    private val isRefreshingState = MutableStateFlow(false)
    val isRefreshing = isRefreshingState.asStateFlow()

    private val isErrorState = MutableStateFlow(false)
    val isError = isErrorState.asStateFlow()

    /**
     * Null stands for no message; this flow is separate from the isError flag.
     */
    private val errorMessageState = MutableStateFlow<String?>(null)
    val errorMessage = errorMessageState.asStateFlow()

    // Raw state
    private val remindersEnabled = dataManager.getRemindersEnabledFlow()
    private val reminderPreferences = dataManager.getReminderSettingsFlow()

    /**
     * All three conditions must hold, so disabling reminders globally hides the birthday reminder
     * even when birthday reminders are selected.
     */
    val birthdayReminderEnabled: StateFlow<Boolean> = combine(remindersEnabled, reminderPreferences) { enabled, prefs ->
        enabled == true && prefs.reminderEnabled && prefs.reminderBirthdays
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Last sync time state
    val lastSyncTime: StateFlow<Long> = dataManager.getLastSyncTimeFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    /**
     * Stays Loading only until the three inputs have each emitted once; after that every query,
     * search mode or reminder change emits a fresh Success.
     */
    val topBarUiState: StateFlow<TopBarUiState> =
        combine(searchQueryFlow, searchActive, birthdayReminderEnabled) { searchQuery, isSearching, isBirthdayReminderEnabled ->
            TopBarUiState.Success(
                isSearching,
                isBirthdayReminderEnabled,
                searchQuery
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, TopBarUiState.Loading)

    /**
     * The outer flow swaps the birthday source per query, while the inner combine re-runs on date,
     * sign-in, search mode or sync time changes without refetching.
     */
    val birthdayUiState: StateFlow<BirthdayUiState> = searchQueryFlow.flatMapLatest { query: String ->
        combine(
            dataManager.getBirthdaysFlow(query),
            selectedDate,
            combine(
                isUserSignedIn,
                searchActive,
                lastSyncTime
            ) { isSignedIn, isSearchActive, timeInMillis ->
                Tuple2(query, isSignedIn).withThird(isSearchActive).withFourth(timeInMillis)
            }
        ) { birthdayLists, date, listInputs ->
            val search = listInputs.first
            val isSignedIn = listInputs.second
            val isSearchActive = listInputs.third
            val timeInMillis = listInputs.fourth
            // Only the second list of the pair is scanned for the count; both lists are passed on
            // unchanged.
            val birthdayList = birthdayLists.second
            // Count the birthdays up to the selected date, then step back by up to two entries
            var numberOfCongratsToday = 0
            // The count is computed only with an empty query and inactive search; otherwise it
            // stays 0.
            if (search.isEmpty() && !isSearchActive) {
                val size = birthdayList.size
                var index = 0
                while (index < size) {
                    val birthday = birthdayList[index]
                    // Entries whose date cannot be parsed give null; they are never treated as
                    // after the date but still add one to the count.
                    val calendar = BirthdayDates.toCalendar(birthday.date)
                    if (calendar != null) {
                        // Moving each birthday into the current year makes the comparison with
                        // the selected date ignore the birth year.
                        calendar[Calendar.YEAR] =
                            Calendar.getInstance()[Calendar.YEAR]
                    } // Set the birthday to the current year
                    // Example: selected March 10, entries Jan 5, Feb 1, Mar 10, Apr 2: the count
                    // reaches 3 at Apr 2, then drops by 2 to 1; a count of 1 drops to 0. If no
                    // entry is after the date, the loop ends with the full size and no step back.
                    if (calendar != null && calendar.after(date)) {
                        if (numberOfCongratsToday >= 2) {
                            numberOfCongratsToday -= 2
                        } else if (numberOfCongratsToday >= 1) {
                            numberOfCongratsToday -= 1
                        }
                        break
                    }
                    index++
                    numberOfCongratsToday++
                }
            }
            // mapLatest below reads these by position, so the order search, lists, count,
            // signed-in, search mode, sync time must stay in step with it.
            Tuple4(
                search,
                birthdayLists,
                numberOfCongratsToday,
                isSignedIn
            ).withFifth(isSearchActive).withSixth(timeInMillis)
        }.mapLatest { result ->
            val search          = result.first
            val pair            = result.second
            val numberOfCongratsToday = result.third
            val isSignedIn      = result.fourth
            val isSearchActive  = result.fifth
            val timeInMillis    = result.sixth
            val firstList = pair.first
            val secondList = pair.second

            // The locale is read on each emission, so a changed locale applies from the next
            // update on.
            val locale        = dataManager.locale

            val listState = BirthdayListState(
                locale, search, isSearchActive,
                firstList, secondList,
                numberOfCongratsToday, isSignedIn, timeInMillis
            )
            BirthdayUiState.Success(listState)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, BirthdayUiState.Loading)

    /**
     * Plain fields with no link to the flows; writing them updates no UI state.
     */
    var searchText: String = ""
    var today: Calendar = Calendar.getInstance()

    /**
     * Every branch except the unresolved-host case ends in navigator.showError, and nothing
     * happens when the navigator is null.
     */
    fun handleError(e: Exception, retry: () -> Unit) {
        if (e is AuthenticationThrowable) {
            // Sign-out runs in a coroutine, so the error may be shown before it finishes.
            viewModelScope.launch { dataManager.signOut() }
            navigator?.showError(e, retry)
        } else if (e is YunoCalendarThrowable) {
            // Error codes 7 and 12: refresh the drawer header and show the logout message
            if (e.errorCode != 7 && e.errorCode != 12) {
                // A YunoCalendarThrowable whose errorCode is not 7 or 12 is checked again through
                // the code of MyClientRequestException, so 7 or 12 there also lead to logout.
                if (e is MyClientRequestException) {
                    val code = e.code
                    if (code != 7 && code != 12) {
                        navigator?.showError(e, retry)
                    } else {
                        // Same logout sequence as the errorCode branch below: sign out, refresh
                        // the drawer header, post the logout message, then show the error.
                        viewModelScope.launch { dataManager.signOut() }
                        EventBus.getDefault().post(UpdateDrawerHeaderEvent())
                        EventBus.getDefault()
                            .post(ShowLoginStateEvent(getString(R.string.home_screen_logout_message)))
                        navigator?.showError(e, retry)
                    }
                } else {
                    navigator?.showError(e, retry)
                }
            } else {
                viewModelScope.launch { dataManager.signOut() }
                EventBus.getDefault().post(UpdateDrawerHeaderEvent())
                EventBus.getDefault()
                    .post(ShowLoginStateEvent(getString(R.string.home_screen_logout_message)))
                navigator?.showError(e, retry)
            }
        } else {
            if (e is AuthorisationException) {
                // A null message makes !! throw here instead of showing an error.
                val message = e.message!!
                if (message.contains("Unable to resolve host")) {
                    // Host resolution failures get the data manager's network message instead of
                    // the raw exception, and return skips the generic showError.
                    navigator?.showNetworkError(NetworkConnectionException(dataManager.getNetworkErrorMessage()))
                    return
                }
            }
            navigator?.showError(e, retry)
        }
    }
}
