/*
 * Exception carrying only a message; the test expects unresolved-host messages to be reported as
 * network errors.
 */
package com.velrobex.yunocalendar.revamp.data.remote.model.exception

class AuthorisationException(message: String) : Exception(message)
