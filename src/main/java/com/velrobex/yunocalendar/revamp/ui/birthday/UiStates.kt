/*
 * Loading-or-Success states for the top bar and the birthday list; only Success carries values to
 * render.
 */
package com.velrobex.yunocalendar.revamp.ui.birthday

import birthdays.BirthdayListState

sealed interface TopBarUiState {
    object Loading : TopBarUiState

    class Success(
        val isSearching: Boolean,
        val isBirthdayReminderEnabled: Boolean,
        val searchQuery: String
    ) : TopBarUiState
}

sealed interface BirthdayUiState {
    object Loading : BirthdayUiState

    class Success(val listState: BirthdayListState) : BirthdayUiState
}
