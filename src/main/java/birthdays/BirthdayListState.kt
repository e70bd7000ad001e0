/*
 * One birthday entry, plus everything a birthday list screen renders, including two orderings of
 * the same entries.
 */
package birthdays

import java.util.Locale

/**
 * date is the raw stored text and may not be a readable date.
 */
class Birthday(val name: String, val date: String)

class BirthdayListState(
    val locale: Locale,
    val search: String,
    val isSearchActive: Boolean,
    val firstList: List<Birthday>,
    val secondList: List<Birthday>,
    val numberOfCongratsToday: Int,
    val isSignedIn: Boolean,
    val timeInMillis: Long
)
