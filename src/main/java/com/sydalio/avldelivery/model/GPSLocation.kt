/*
 * Records one position fix for a vehicle: coordinates, heading, time, source, cell identifiers,
 * altitude, signal, battery and satellite readings, address, speed, distance, and user and account
 * fields.
 */
package com.sydalio.avldelivery.model

class GPSLocation {

    var Id: Long ? = null
    var VehicleId: String ? = null

    /**
     * Coordinates are strings, so callers must parse them before doing any numeric work.
     */
    var Longitude: String ? = null
    var Lattitude: String?= null
    var Accuracy: String ? = "NA"
    var Angle: Double ? = null
    var Time: Long? = null
    var Source: String ? = null
    var Mcc: String ? = null
    var Mnc: String ? = null
    var Lac: String? = null
    var Cid : String?= null
    var Altitude : Double ? = null
    var Status : String ? = null
    var SignalLevel : Int? = null
    var BatteryLevel : Int ? = null
    var Satellite : Int ? = null
    var Address : String ? = "NA"
    /**
     * Speed and Distance are non-null with zero defaults, unlike most fields here, which start
     * null or "NA".
     */
    var Speed : Double  = 0.0
    var Distance: Int  = 0
    var UserId : String ? = null
    var AccUser : String ? = null
    var AccOrg : String ? = null

}
