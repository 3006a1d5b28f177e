/*
 * A Serializable row describing one order within a task, combining the client's address and
 * contact details with scheduling, status and load figures.
 */
package com.sydalio.avldelivery.model

import java.io.Serializable
import java.util.HashMap

class DeliveryOrderDashboard: Serializable {
    /**
     * taskId and clientId default to "NA" rather than to an empty string, unlike the other
     * identifiers.
     */
    var taskId: String              = "NA"
    var orderId: String             = ""
    var refNo: String               = ""
    var clientId: String            = "NA"
    var clientName: String          = ""
    var clientAddressId: String     = ""
    var clientAddress1: String      = ""
    var clientAddress2: String      = ""
    var clientCity: String          = ""
    var clientState: String         = ""
    var clientCountryCode: String   = ""
    var clientCountryName: String   = ""
    var clientPin: String           = ""
    var clientLocation: String?     = null
    var clientEmail: String         = ""
    var clientMobile: Telephone?    = null
    var orderType: String           = "P"
    var orderStatus: String         = "N"
    var orderNote: String           = ""
    var weight: Double              = 0.0
    var volume: Map<String, String> = HashMap()
    var dispayTimeStr: String       = ""
    var scheduledTime: String       = "00:00"
    /**
     * The two arrival-time strings, clientLocation and clientMobile are the only nullable fields,
     * so readers must null-check them, while every other field starts with a non-null default.
     */
    var scheduledArrivalTimeStr: String? = null
    var actualArrivalTimeStr: String? = null
    var delay: Long                 = 0
    var sortOrder: Int              = 0
    var day: Int                    = 1
    var distance                    = ""
    }
