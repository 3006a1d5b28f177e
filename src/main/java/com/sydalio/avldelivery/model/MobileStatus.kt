/*
 * A record of an id, an IMEI and two Int values, each with a Long time.
 */
package com.sydalio.avldelivery.model

class MobileStatus {
    var Id: Long = 0
    var IMEI: String = ""
    var GPRS: Int = 0
    var SW: Int = 0
    var GPRSTime: Long =0;
    var SWTime: Long = 0
}
