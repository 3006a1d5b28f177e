/*
 * A Serializable holder for a vehicle's identity and details, where every string defaults to empty
 * and capacity defaults to zero.
 */
package com.sydalio.avldelivery.model

import java.io.Serializable

class DeliveryAppInfo: Serializable {
    var vehicleId           = ""
    /**
     * accountUser and accountOrg are declared val, so Kotlin code cannot reassign them and they
     * keep their empty default.
     */
    val accountUser         = ""
    val accountOrg          = ""
    var vehicleplate        = ""
    var vehicleName         = ""
    var deviceOs            = "A"
    var deviceModel         = ""
    var groupName           = ""
    var orgUnitName         = ""
    var segmentName         = ""
    var defaultDriverName   = ""
    var vin                 = ""
    var yearMake            = ""
    var colour              = ""
    var vehicleMakeName     = ""
    var vehicleModelName    = ""
    var vehicleTypeName     = ""
    var capacity            = 0.0
    var mobile              : Telephone? = null
}
