/*
 * Base ViewModel holding a DataManager and a navigator of type N that stays null until assigned.
 */
package base

import androidx.lifecycle.ViewModel
import appdata.DataManager

open class BaseViewModel<N>(val dataManager: DataManager) : ViewModel() {

    var navigator: N? = null

    fun getString(resId: Int): String = dataManager.context.getString(resId)
}
