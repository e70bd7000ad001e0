/*
 * Exception types for remote calls, plus the signed-in user's profile; only YunoCalendarThrowable
 * is open and carries an error code.
 */
package com.velrobex.yunocalendar.revamp.data.remote.model

open class YunoCalendarThrowable(val errorCode: Int, message: String? = null) : Exception(message)

class AuthenticationThrowable(message: String? = null) : Exception(message)

class NetworkConnectionException(message: String) : Exception(message)

class UserProfile(val name: String)
