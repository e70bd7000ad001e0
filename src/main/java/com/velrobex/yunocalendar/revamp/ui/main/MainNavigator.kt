package com.velrobex.yunocalendar.revamp.ui.main

import com.velrobex.yunocalendar.revamp.data.remote.model.NetworkConnectionException

/**
 * Callbacks a view model uses to report errors to its screen: a general error with a retry action,
 * or a network error.
 */
interface MainNavigator {
    fun showError(throwable: Throwable, retry: () -> Unit)

    fun showNetworkError(exception: NetworkConnectionException)
}
