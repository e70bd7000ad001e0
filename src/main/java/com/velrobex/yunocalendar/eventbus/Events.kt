/*
 * Event bus messages: one carries a login-state text, the other has no payload.
 */
package com.velrobex.yunocalendar.eventbus

class ShowLoginStateEvent(val message: String)

class UpdateDrawerHeaderEvent
