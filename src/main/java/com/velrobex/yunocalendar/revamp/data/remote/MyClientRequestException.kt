package com.velrobex.yunocalendar.revamp.data.remote

import com.velrobex.yunocalendar.revamp.data.remote.model.YunoCalendarThrowable

/** A request the server refused: [code] is the server's own code. */
class MyClientRequestException(val code: Int, errorCode: Int, message: String? = null) :
    YunoCalendarThrowable(errorCode, message)
