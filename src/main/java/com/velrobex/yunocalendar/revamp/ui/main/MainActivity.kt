/*
 * A plain TextView is the whole screen: onCreate builds a BirthdayViewModel over a new
 * DataManager, registers the activity as its navigator, and collects birthdayUiState in a
 * MainScope, writing secondList into the view on each Success. The activity listens on the
 * EventBus only between onStart and onStop, showing each ShowLoginStateEvent as a toast. Errors
 * the view model reports through MainNavigator appear as an alert with a retry button, and network
 * errors as a toast. onDestroy cancels the scope, which ends the collection.
 */
package com.velrobex.yunocalendar.revamp.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import appdata.DataManager
import com.velrobex.belgiumcalendar.R
import com.velrobex.yunocalendar.eventbus.ShowLoginStateEvent
import com.velrobex.yunocalendar.revamp.data.remote.model.NetworkConnectionException
import com.velrobex.yunocalendar.revamp.ui.birthday.BirthdayUiState
import com.velrobex.yunocalendar.revamp.ui.birthday.BirthdayViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** The launcher: shows the birthdays, one line each in month and day order. */
class MainActivity : Activity(), MainNavigator {

    lateinit var viewModel: BirthdayViewModel
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val birthdays = TextView(this)
        setContentView(birthdays)
        viewModel = BirthdayViewModel(DataManager(this))
        // The view model now holds this activity, so error reports made through the navigator
        // reach showError and showNetworkError.
        viewModel.navigator = this
        scope.launch {
            viewModel.birthdayUiState.collect { state ->
                if (state is BirthdayUiState.Success) {
                    // secondList is in month and day order; while the state is Loading, the view
                    // stays empty.
                    birthdays.text = state.listState.secondList.joinToString("\n") { "${it.name} ${it.date}" }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so login-state toasts arrive only while the activity
        // is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * MAIN mode delivers the event on the main thread, which Toast needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowLoginState(event: ShowLoginStateEvent) {
        Toast.makeText(this, event.message, Toast.LENGTH_LONG).show()
    }

    /**
     * A null message gives a dialog with no message; pressing the positive button calls retry.
     */
    override fun showError(throwable: Throwable, retry: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(throwable.message)
            .setPositiveButton(R.string.retry) { _, _ -> retry() }
            .show()
    }

    override fun showNetworkError(exception: NetworkConnectionException) {
        Toast.makeText(this, exception.message, Toast.LENGTH_LONG).show()
    }
}
